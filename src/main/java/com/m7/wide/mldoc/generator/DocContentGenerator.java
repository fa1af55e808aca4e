/*
 * Contract for content generators: a display name plus the document fragment they produce.
 */
package com.m7.wide.mldoc.generator;

import com.m7.wide.mldoc.DocFragmentElem;

public interface DocContentGenerator {

	public String getDisplayName();
	public DocFragmentElem getFragment();
}
