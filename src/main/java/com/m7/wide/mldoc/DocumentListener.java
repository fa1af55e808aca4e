/*
 * Callback interface through which a Document reports text replacements, a new root element,
 * attribute changes of one element and changed document properties.
 */
package com.m7.wide.mldoc;

import java.util.EventListener;
import java.util.Map;

/**
 * Receives the changes of a Document: text replacements, a new element tree, attribute changes of
 * one element, and document properties (such as "locale").
 */
public interface DocumentListener extends EventListener {
	void documentReplace(ReplaceEvent event);

	void documentRootChanged(RootChangedEvent event);

	void elementAttributesModified(DocumentElement elem, Map oldAttributes, String oldTagText);

	void documentPropertyChanged(String property);
}
