// Host test runner (test runs only): starts the program's own application, waits for its workbench window and
// for Eclipse to activate com.m7.nitrox, runs the host tests of the fragment com.m7.nitrox.tests, then closes it.
package com.m7.nitrox.hosttest;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

/**
 * Runs the launched application and the tests at once: start blocks in the launched application's
 * start while a daemon thread waits for the UI, runs the tests and then closes the workbench,
 * which lets start go on to report.
 */
public class HostTestApplication implements IApplication {

	/**
	 * Two minutes, used both for the window and plug-in to appear and for the tests after the
	 * application returns.
	 */
	private static final long WAIT_MS = 120000;

	/**
	 * Written by the test thread and read by finish on the main thread; volatile so that finish
	 * sees the counts the test thread wrote.
	 */
	private volatile int passed, failed;

	/**
	 * Counted down when the test thread ends, whatever the outcome, so start does not wait the
	 * full time once the tests are done.
	 */
	private final CountDownLatch done = new CountDownLatch(1);

	/**
	 * Makes the totals print once: the first caller of finish, either start or the halt in
	 * closeWorkbench, prints them.
	 */
	private final AtomicBoolean reported = new AtomicBoolean();

	public Object start(IApplicationContext context) throws Exception {
		String appId = System.getProperty("hosttest.application");
		IExtension ext = Platform.getExtensionRegistry().getExtension("org.eclipse.core.runtime.applications", appId);
		if (ext == null) {
			System.out.println("hosttest: no application " + appId);
			return Integer.valueOf(1);
		}
		// Takes the run child of the first configuration element and instantiates its class
		// attribute, the layout of an applications extension.
		IConfigurationElement run = ext.getConfigurationElements()[0].getChildren("run")[0];
		IApplication app = (IApplication) run.createExecutableExtension("class");
		// Daemon, so a test thread still running cannot keep the VM alive after start returns.
		Thread tests = new Thread(this::runTests, "host tests");
		tests.setDaemon(true);
		tests.start();
		app.start(context);
		// Waits up to WAIT_MS more for the tests; if they still run, finish counts that as one
		// failure.
		done.await(WAIT_MS, TimeUnit.MILLISECONDS);
		return finish();
	}

	public void stop() {
	}

	private Integer finish() {
		// A later call only returns 1, without printing again.
		if (!reported.compareAndSet(false, true)) {
			return Integer.valueOf(1);
		}
		if (done.getCount() > 0) {
			System.out.println("FAIL hosttest: the tests did not finish");
			failed++;
		}
		System.out.println(passed + " passed, " + failed + " failed");
		System.out.flush();
		// Exit code 0 needs at least one pass and no failure, so a run that found no tests (0
		// passed, 0 failed) exits with 1.
		return Integer.valueOf(failed == 0 && passed > 0 ? 0 : 1);
	}

	private void runTests() {
		try {
			Bundle plugin = Platform.getBundle("com.m7.nitrox");
			long end = System.currentTimeMillis() + WAIT_MS;
			// Polls every 500 ms until a window is open and the bundle is ACTIVE; on timeout the
			// message names the condition that was missing.
			while (!windowOpen() || plugin.getState() != Bundle.ACTIVE) {
				if (System.currentTimeMillis() > end) {
					System.out.println("FAIL hosttest: " + (windowOpen() ? "com.m7.nitrox was not activated (state "
							+ plugin.getState() + ")" : "no workbench window") + ", see the log");
					failed++;
					return;
				}
				Thread.sleep(500);
			}
			// Let the startup work that follows the window settle before the tests look at it.
			Thread.sleep(3000);
			// Loaded through the host bundle so that the fragment's classes resolve; run is called
			// reflectively with hosttest.filter, empty for all tests, and returns {passed,
			// failed}.
			Class<?> runner = plugin.loadClass("com.m7.nitrox.tests.HostTests");
			int[] result = (int[]) runner.getMethod("run", String.class).invoke(null,
					System.getProperty("hosttest.filter", ""));
			passed += result[0];
			failed += result[1];
		} catch (Throwable t) {
			System.out.println("FAIL hosttest: " + t);
			t.printStackTrace(System.out);
			failed++;
		} finally {
			// The countdown comes before closeWorkbench, so when the workbench closes start finds
			// the count at zero.
			done.countDown();
			closeWorkbench();
		}
	}

	private static boolean windowOpen() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return false;
		}
		IWorkbench wb = PlatformUI.getWorkbench();
		boolean[] open = new boolean[1];
		// The window count is read on the UI thread; the one-element array carries it out of the
		// lambda.
		wb.getDisplay().syncExec(() -> open[0] = wb.getWorkbenchWindowCount() > 0);
		return open[0];
	}

	private void closeWorkbench() {
		if (PlatformUI.isWorkbenchRunning()) {
			Display display = PlatformUI.getWorkbench().getDisplay();
			// asyncExec because this runs on the test thread; the sleep gives the close up to 60 s
			// to end the application.
			display.asyncExec(() -> PlatformUI.getWorkbench().close());
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				// fall through to the forced end
			}
		}
		// The workbench did not close (or never ran): report and end the program here.
		if (!reported.get()) {
			// halt ends the VM at once, skipping shutdown hooks, with the exit code that finish
			// computes.
			Runtime.getRuntime().halt(finish().intValue());
		}
	}
}
