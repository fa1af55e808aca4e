/*
 * Compares file names and paths segment by segment, ignoring case only on a case-insensitive file
 * system.
 */
package com.bea.wlp.eclipse.common.project.libmodules.internal;

import java.io.File;

import org.eclipse.core.runtime.IPath;

class FileHelper {
	public static final boolean IS_CASE_INSENSITIVE_FS;
	static {
		// File equality follows the platform's case rules, so this one probe at class load tells
		// whether case is ignored.
		File f = new File("file.txt");
		IS_CASE_INSENSITIVE_FS = f.equals(new File("FILE.TXT"));
	}

	public static boolean filePathEquals(IPath p1, IPath p2) {
		if ((p1 == null && p2 != null) || (p1 != null && p2 == null)) return false;
		
		String[] s1 = p1.segments();
		String[] s2 = p2.segments();
		
		int len = s1.length;
		if (len != s2.length) return false;
		
		while (--len >= 0) {
			if (!filePathEquals(s1[len], s2[len])) return false;
		}
		// Devices match when both are the same reference, including both null, or when both are
		// non-null and their names compare equal.
		return p1.getDevice() == p2.getDevice() || (p1.getDevice() != null && filePathEquals(p1.getDevice(), p2.getDevice()));
	}
	
	public static boolean filePathEquals(String n1, String n2) {
		if ((n1 == null && n2 != null) || (n1 != null && n2 == null)) return false;
		
		return IS_CASE_INSENSITIVE_FS ? n1.equalsIgnoreCase(n2) : n1.equals(n2);
	}
}
