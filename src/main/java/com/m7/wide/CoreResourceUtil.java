/*
 * Lazily creates one shared CoreResourceUtil; getInstance is synchronized so threads racing on the
 * first call still get the same object.
 */
package com.m7.wide;

/**
 * The ResourceUtil of the core classes: it reads their bundles through the core's class loader.
 */
public class CoreResourceUtil extends ResourceUtil {

	private static CoreResourceUtil instance = null;

	public static synchronized CoreResourceUtil getInstance() {
		if (instance == null) {
			instance = new CoreResourceUtil();
		}
		return instance;
	}
}
