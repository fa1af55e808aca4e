// Stand-in for WTP's HTML content-assist processor (org.eclipse.wst.html.ui): the XML processor over the page's DOM
// model, with the HTML element names where a tag name goes.
package org.eclipse.wst.html.ui.internal.contentassist;

import org.eclipse.wst.sse.ui.internal.contentassist.CustomCompletionProposal;
import org.eclipse.wst.xml.ui.internal.contentassist.ContentAssistRequest;
import org.eclipse.wst.xml.ui.internal.contentassist.XMLContentAssistProcessor;

/**
 * Content assist for HTML markup: the proposals of the XML processor, and the
 * HTML elements whose names start with what is typed, after "&lt;" or as a new
 * tag.
 */
public class HTMLContentAssistProcessor extends XMLContentAssistProcessor {
	/** The elements of HTML 4.01 */
	private static final String[] ELEMENTS = { "a", "abbr", "acronym", "address", "applet", "area", "b", "base",
			"basefont", "bdo", "big", "blockquote", "body", "br", "button", "caption", "center", "cite", "code", "col",
			"colgroup", "dd", "del", "dfn", "dir", "div", "dl", "dt", "em", "fieldset", "font", "form", "frame",
			"frameset", "h1", "h2", "h3", "h4", "h5", "h6", "head", "hr", "html", "i", "iframe", "img", "input", "ins",
			"isindex", "kbd", "label", "legend", "li", "link", "map", "menu", "meta", "noframes", "noscript", "object",
			"ol", "optgroup", "option", "p", "param", "pre", "q", "s", "samp", "script", "select", "small", "span",
			"strike", "strong", "style", "sub", "sup", "table", "tbody", "td", "textarea", "tfoot", "th", "thead",
			"title", "tr", "tt", "u", "ul", "var" };

	private static final int RELEVANCE = 1000;

	protected void addTagNameProposals(ContentAssistRequest request, int childPosition) {
		super.addTagNameProposals(request, childPosition);
		addElements(request, "");
	}

	protected void addTagInsertionProposals(ContentAssistRequest request, int childPosition) {
		super.addTagInsertionProposals(request, childPosition);
		addElements(request, "<");
	}

	private void addElements(ContentAssistRequest request, String open) {
		String match = (request.getMatchString() == null) ? "" : request.getMatchString().toLowerCase();
		if (match.startsWith("<")) {
			match = match.substring(1);
		}
		for (int i = 0; i < ELEMENTS.length; i++) {
			if (ELEMENTS[i].startsWith(match)) {
				String text = open + ELEMENTS[i];
				request.addProposal(new CustomCompletionProposal(text, request.getReplacementBeginPosition(),
						request.getReplacementLength(), text.length(), null, ELEMENTS[i], null, null, RELEVANCE));
			}
		}
	}
}
