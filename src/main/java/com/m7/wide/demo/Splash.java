/*
 * On Windows, a static initializer loads a native library, trying a second name when the first
 * fails, to back three native methods; elsewhere nothing is loaded.
 */
package com.m7.wide.demo;

public class Splash
{
	static
	{
		if (System.getProperty("os.name").startsWith("Windows"))
		{
			try
			{
				System.loadLibrary("splach.dll");
			}
			catch (Throwable t)
			{
				try
				{
					System.loadLibrary("splash");
				}
				catch (Throwable t1)
				{
					// Once both loads fail, this error ends class initialization.
					throw new UnsatisfiedLinkError
						("Could not find splash.dll. Please Put it in the Path");
				}
			}
		}
	}
	
	public static native String getWinSplash();

	public static native int add2DLayer(String awtCompClass, String imagePath);

	public static native int remove2DLayer(String layerName);
}
