/*
 * Event passed to hyperlink listeners, storing the clicked link's href in the inherited data
 * field.
 */
package com.m7.wide.eclipse.license.html;

import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.widgets.Widget;

final public class HyperlinkEvent extends TypedEvent {
	public HyperlinkEvent(Widget widget, Object href) {
		super(widget);
		data = href;
	}
	public Object getHref() {
		return data;
	}
}
