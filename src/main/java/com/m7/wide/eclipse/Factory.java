/*
 * Returns a new Eclipse3CompositeFactory as the CompositeFactory on every call.
 */
package com.m7.wide.eclipse;

public class Factory {

	public static CompositeFactory newCompositeFactory() {
		return new Eclipse3CompositeFactory();
	}
	
}
