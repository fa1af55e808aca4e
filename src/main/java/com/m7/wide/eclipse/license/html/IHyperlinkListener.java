/*
 * Callback that HtmlStyledText invokes on each listener when a link is clicked.
 */
package com.m7.wide.eclipse.license.html;

public interface IHyperlinkListener {
	public void linkActivated(HyperlinkEvent e);
}
