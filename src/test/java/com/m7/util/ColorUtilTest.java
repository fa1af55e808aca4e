/*
 * Races the first call of getColorByName in one thread against getColorNames followed by
 * CollectionUtil.sort in another, then checks that the sorted list holds every name. Each round
 * loads fresh copies of the classes, so the static state in ColorUtil starts empty and the map is
 * built during the race.
 */
package com.m7.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

import org.junit.Test;

public class ColorUtilTest
{
	/**
	 * The first uses of the color map from two threads at once, as a page build and the Style
	 * dialog's color editor make them: the names are all there, sorted, for the second thread.
	 * Each round loads the classes afresh, so that the map is built anew.
	 */
	@Test
	public void colorNamesAreCompleteWhileAnotherThreadBuildsTheMap() throws Exception
	{
		// This is where the compiled classes live, so each new loader can define ColorUtil and
		// CollectionUtil again instead of reusing the copies that are already initialised.
		URL classes = ColorUtil.class.getProtectionDomain().getCodeSource().getLocation();
		for (int i = 0; i < 300; i++)
		{
			// The platform loader is the parent, and it cannot see the application class path, so
			// loadClass must define the classes from the URL in this loader.
			ClassLoader loader = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader());
			Class<?> colorUtil = loader.loadClass(ColorUtil.class.getName());
			Method byName = colorUtil.getMethod("getColorByName", String.class);
			Method names = colorUtil.getMethod("getColorNames");
			Method sort = loader.loadClass(CollectionUtil.class.getName()).getMethod("sort", Collection.class);
			// Both threads wait here, so the map build and the listing start together.
			CyclicBarrier start = new CyclicBarrier(2);
			List sorted = null;
			Throwable[] failure = new Throwable[1];
			Thread build = new Thread(() -> {
				try
				{
					start.await();
					byName.invoke(null, "red");
				}
				catch (Exception e)
				{
					failure[0] = e;
				}
			});
			build.start();
			try
			{
				start.await();
				sorted = (List)sort.invoke(null, names.invoke(null));
			}
			catch (Exception e)
			{
				// Reflection wraps exceptions thrown by the called method, so the cause is the one
				// recorded.
				failure[0] = e.getCause();
			}
			build.join();
			assertNull(failure[0]);
			// The reference count comes from the test's own ColorUtil, whose map was built without
			// a race.
			assertEquals(ColorUtil.getColorNames().size(), sorted.size());
		}
	}
}
