// Stand-in for the JGo diagram library (com.nwoods.jgo), written for this project: library-wide settings.
package com.nwoods.jgo;

/** Settings shared by all views. */
public class JGoGlobal {
	static boolean sAntialias;

	/** Prepares the library for use: views then draw with anti-aliasing. */
	public static void setup() {
		sAntialias = true;
	}
}
