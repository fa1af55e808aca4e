// Stand-in for WTP's HTML content-assist processor (org.eclipse.wst.html.ui): the XML processor over the page's DOM
// model, with the HTML element names where a tag name goes and the element's HTML attributes where an attribute name goes.
package org.eclipse.wst.html.ui.internal.contentassist;

import org.w3c.dom.Element;
import org.eclipse.wst.sse.ui.internal.contentassist.CustomCompletionProposal;
import org.eclipse.wst.xml.ui.internal.contentassist.ContentAssistRequest;
import org.eclipse.wst.xml.ui.internal.contentassist.XMLContentAssistProcessor;

/**
 * Content assist for HTML markup: the proposals of the XML processor, and the
 * HTML elements whose names start with what is typed, after "&lt;" or as a new
 * tag; in a start tag, the element's attributes that start with what is typed
 * and that the tag does not have yet.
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

	/** The attributes of the HTML 4.01 (transitional) elements: "element: attributes", a group as %name */
	private static final String[] ATTRIBUTES = { "%core: id class style title", "%i18n: lang dir",
			"%events: onclick ondblclick onmousedown onmouseup onmouseover onmousemove onmouseout onkeypress onkeydown onkeyup",
			"%attrs: %core %i18n %events", "%focus: accesskey tabindex onfocus onblur",
			"%cell: %attrs align char charoff valign",
			"abbr acronym address b big cite code dfn em i kbd s samp small span strike strong sub sup tt u var center dd dt noframes noscript fieldset: %attrs",
			"a: %attrs %focus charset type name href hreflang target rel rev shape coords",
			"applet: %core codebase archive code object alt name width height align hspace vspace",
			"area: %attrs %focus shape coords href nohref alt target", "base: href target", "basefont: id size color face",
			"bdo: %core lang dir", "blockquote q: %attrs cite",
			"body: %attrs onload onunload background text link vlink alink bgcolor", "br: %core clear",
			"button: %attrs %focus name value type disabled", "caption legend: %attrs align",
			"col colgroup: %cell span width", "del ins: %attrs cite datetime", "dir menu dl: %attrs compact",
			"div h1 h2 h3 h4 h5 h6 p: %attrs align", "font: %core %i18n size color face",
			"form: %attrs action method enctype accept name onsubmit onreset target accept-charset",
			"frame: %core longdesc name src frameborder marginwidth marginheight noresize scrolling",
			"frameset: %core rows cols onload onunload", "head: %i18n profile", "hr: %attrs align noshade size width",
			"html: %i18n version",
			"iframe: %core longdesc name src frameborder marginwidth marginheight scrolling align height width",
			"img: %attrs src alt longdesc name height width usemap ismap align border hspace vspace",
			"input: %attrs %focus type name value checked disabled readonly size maxlength src alt usemap ismap onselect onchange accept align",
			"isindex: %core %i18n prompt", "label: %attrs for accesskey onfocus onblur", "li: %attrs type value",
			"link: %attrs charset href hreflang type rel rev media target", "map: %attrs name",
			"meta: %i18n http-equiv name content scheme",
			"object: %attrs declare classid codebase data type codetype archive standby height width usemap name tabindex align border hspace vspace",
			"ol: %attrs type compact start", "optgroup: %attrs disabled label", "option: %attrs selected disabled label value",
			"param: id name value valuetype type", "pre: %attrs width", "script: charset type language src defer event for",
			"select: %attrs name size multiple disabled tabindex onfocus onblur onchange", "style: %i18n type media title",
			"table: %attrs summary width border frame rules cellspacing cellpadding align bgcolor",
			"tbody thead tfoot: %cell", "td th: %cell abbr axis headers scope rowspan colspan nowrap bgcolor width height",
			"textarea: %attrs %focus name rows cols disabled readonly onselect onchange", "title: %i18n",
			"tr: %cell bgcolor", "ul: %attrs type compact" };

	private static final int RELEVANCE = 1000;

	/**
	 * Attribute names come from the fixed table and are matched in lower case, whereas WTP's
	 * processor takes them from the HTML content model of the element.
	 */
	protected void addAttributeNameProposals(ContentAssistRequest request) {
		super.addAttributeNameProposals(request);
		if (!(request.getNode() instanceof Element)) {
			return;
		}
		Element element = (Element) request.getNode();
		String match = (request.getMatchString() == null) ? "" : request.getMatchString().toLowerCase();
		String[] names = attributes(element.getNodeName().toLowerCase()).trim().split("\\s+");
		for (int i = 0; i < names.length; i++) {
			if (names[i].length() > 0 && names[i].startsWith(match) && !element.hasAttribute(names[i])) {
				String text = names[i] + "=\"\"";
				request.addProposal(new CustomCompletionProposal(text, request.getReplacementBeginPosition(),
						request.getReplacementLength(), text.length() - 1, null, names[i], null, null, RELEVANCE));
			}
		}
	}

	/** The attributes of the element (or group), the groups in them spelled out. */
	private static String attributes(String name) {
		for (int i = 0; i < ATTRIBUTES.length; i++) {
			int colon = ATTRIBUTES[i].indexOf(": ");
			if ((" " + ATTRIBUTES[i].substring(0, colon) + " ").indexOf(" " + name + " ") >= 0) {
				String list = "";
				String[] names = ATTRIBUTES[i].substring(colon + 2).split(" ");
				for (int j = 0; j < names.length; j++) {
					list += " " + (names[j].startsWith("%") ? attributes(names[j]) : names[j]);
				}
				return list;
			}
		}
		return "";
	}

	protected void addTagNameProposals(ContentAssistRequest request, int childPosition) {
		super.addTagNameProposals(request, childPosition);
		addElements(request, "");
	}

	protected void addTagInsertionProposals(ContentAssistRequest request, int childPosition) {
		super.addTagInsertionProposals(request, childPosition);
		addElements(request, "<");
	}

	/**
	 * Every listed element is offered wherever a tag can go, always in lower case, whereas WTP's
	 * processor asks the HTML content model which children the parent allows and follows the
	 * tag-name case preference.
	 */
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
