/*
 * Receives the new element whenever a tracker's target element changes.
 */
package com.m7.wide.doceditor;

import com.m7.wide.mldoc.DocumentElement;

import java.util.EventListener;

public interface TargetElementListener extends EventListener
{
	void targetElementChanged(DocumentElement element);
}
