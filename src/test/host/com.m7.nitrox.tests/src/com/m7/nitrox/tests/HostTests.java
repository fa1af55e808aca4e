// Runs the host tests (classes named *HostTest in this fragment of com.m7.nitrox) with JUnit 4 inside the running
// program and prints one line a test; called by the runner application com.m7.nitrox.hosttest.
package com.m7.nitrox.tests;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

public class HostTests {

	/**
	 * Runs every host test class whose name contains one of the comma-separated parts of filter (all when
	 * it is empty) and returns {passed, failed}.
	 */
	public static int[] run(String filter) throws ClassNotFoundException {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		// Searches the whole fragment recursively; findEntries gives null when nothing matches,
		// which the loop condition allows.
		Enumeration<URL> entries = Platform.getBundle("com.m7.nitrox.tests").findEntries("/", "*HostTest.class", true);
		while (entries != null && entries.hasMoreElements()) {
			String path = entries.nextElement().getPath();
			// Drops the leading slash and the suffix: /com/m7/nitrox/tests/StartHostTest.class
			// gives com.m7.nitrox.tests.StartHostTest.
			String name = path.substring(1, path.length() - ".class".length()).replace('/', '.');
			if (matches(name, filter)) {
				classes.add(HostTests.class.getClassLoader().loadClass(name));
			}
		}
		JUnitCore core = new JUnitCore();
		core.addListener(new RunListener() {
			// JUnit calls testStarted, any testFailure, then testFinished for each test, so this
			// flag lets PASS print only for tests with no failure.
			private boolean failedNow;

			public void testStarted(Description description) {
				failedNow = false;
			}

			public void testFailure(Failure failure) {
				failedNow = true;
				System.out.println("FAIL " + failure.getTestHeader() + ": " + failure.getMessage());
				System.out.println(failure.getTrace());
			}

			public void testFinished(Description description) {
				if (!failedNow) {
					System.out.println("PASS " + description.getClassName() + "." + description.getMethodName());
				}
			}
		});
		Result result = core.run(classes.toArray(new Class<?>[classes.size()]));
		int failed = result.getFailureCount();
		// For example, 5 run with 1 failure gives {4, 1}.
		return new int[] { result.getRunCount() - failed, failed };
	}

	private static boolean matches(String name, String filter) {
		if (filter == null || filter.trim().length() == 0) {
			return true;
		}
		// The filter "Start, Build" matches names containing Start or Build; blank parts are
		// skipped, so a filter of only commas matches nothing.
		for (String part : filter.split(",")) {
			if (part.trim().length() > 0 && name.contains(part.trim())) {
				return true;
			}
		}
		return false;
	}
}
