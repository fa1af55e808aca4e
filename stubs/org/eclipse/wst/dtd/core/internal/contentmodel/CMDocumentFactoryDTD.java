// Stand-in for WTP's DTD content-model factory (org.eclipse.wst.dtd.core, not packaged by Debian): reads a DTD into a CMDocument.
package org.eclipse.wst.dtd.core.internal.contentmodel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.wst.xml.core.internal.contentmodel.CMAttributeDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMContent;
import org.eclipse.wst.xml.core.internal.contentmodel.CMDataType;
import org.eclipse.wst.xml.core.internal.contentmodel.CMDocument;
import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMGroup;
import org.eclipse.wst.xml.core.internal.contentmodel.basic.CMAttributeDeclarationImpl;
import org.eclipse.wst.xml.core.internal.contentmodel.basic.CMContentImpl;
import org.eclipse.wst.xml.core.internal.contentmodel.basic.CMDataTypeImpl;
import org.eclipse.wst.xml.core.internal.contentmodel.basic.CMDocumentImpl;
import org.eclipse.wst.xml.core.internal.contentmodel.basic.CMElementDeclarationImpl;
import org.eclipse.wst.xml.core.internal.contentmodel.basic.CMGroupImpl;
import org.eclipse.wst.xml.core.internal.contentmodel.basic.CMNamedNodeMapImpl;
import org.eclipse.wst.xml.core.internal.contentmodel.basic.CMNodeListImpl;
import org.eclipse.wst.xml.core.internal.contentmodel.factory.CMDocumentFactory;

/**
 * Builds the content model of a DTD: element declarations with their content
 * models and attribute lists. Parameter entities are expanded.
 */
public class CMDocumentFactoryDTD implements CMDocumentFactory {
	private static final Pattern DECL = Pattern.compile("<!(ELEMENT|ATTLIST|ENTITY)\\s+([^>]*)>", Pattern.DOTALL);
	/**
	 * Only entity values given as a quoted literal are recorded, so a parameter entity declared
	 * with SYSTEM or PUBLIC is never loaded, and references to it stay in the text as written.
	 */
	private static final Pattern PE = Pattern.compile("%\\s+([^\\s]+)\\s+(\"[^\"]*\"|'[^']*')");
	private static final Pattern ATT = Pattern.compile(
			"([^\\s]+)\\s+(\\([^)]*\\)|[A-Z]+(?:\\s+\\([^)]*\\))?)\\s+(#REQUIRED|#IMPLIED|(?:#FIXED\\s+)?(?:\"[^\"]*\"|'[^']*'))");

	public CMDocumentFactoryDTD() {
	}

	/** Returns null when the DTD cannot be read. */
	public CMDocument createCMDocument(String uri) {
		String text;
		try {
			text = read(uri);
		} catch (IOException e) {
			return null;
		}
		return parse(text);
	}

	private static String read(String uri) throws IOException {
		InputStream in = (uri.indexOf(':') > 1) ? new URL(uri).openStream() : new java.io.FileInputStream(new File(uri));
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	static CMDocument parse(String text) {
		text = text.replaceAll("(?s)<!--.*?-->", "");
		Map entities = new HashMap();
		Matcher m = DECL.matcher(text);
		while (m.find()) {
			Matcher pe = PE.matcher(m.group(2));
			if (m.group(1).equals("ENTITY") && pe.lookingAt() && !entities.containsKey(pe.group(1))) {
				entities.put(pe.group(1), pe.group(2).substring(1, pe.group(2).length() - 1));
			}
		}
		// expand parameter entity references, nested ones included
		for (int pass = 0; pass < 10 && text.indexOf('%') >= 0; pass++) {
			StringBuffer sb = new StringBuffer();
			Matcher ref = Pattern.compile("%([\\w.\\-:]+);").matcher(text);
			while (ref.find()) {
				String value = (String) entities.get(ref.group(1));
				ref.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : ref.group()));
			}
			ref.appendTail(sb);
			if (sb.toString().equals(text)) {
				break;
			}
			text = sb.toString();
		}

		CMDocumentImpl doc = new CMDocumentImpl("");
		CMNamedNodeMapImpl elements = (CMNamedNodeMapImpl) doc.getElements();
		Map contents = new HashMap();
		m = DECL.matcher(text);
		while (m.find()) {
			String body = m.group(2).trim();
			int sp = indexOfSpace(body);
			if (m.group(1).equals("ELEMENT") && sp > 0) {
				String name = body.substring(0, sp);
				elements.put(new Element(doc, name));
				contents.put(name, body.substring(sp).trim());
			}
		}
		m = DECL.matcher(text);
		while (m.find()) {
			String body = m.group(2).trim();
			int sp = indexOfSpace(body);
			if (m.group(1).equals("ATTLIST") && sp > 0) {
				Element elem = (Element) elements.getNamedItem(body.substring(0, sp));
				if (elem == null) {
					continue;
				}
				Matcher a = ATT.matcher(body.substring(sp));
				while (a.find()) {
					elem.getAttributeMap().put(attribute(doc, a.group(1), a.group(2), a.group(3)));
				}
			}
		}
		for (java.util.Iterator it = contents.keySet().iterator(); it.hasNext();) {
			String name = (String) it.next();
			Element elem = (Element) elements.getNamedItem(name);
			String spec = ((String) contents.get(name)).replaceAll("\\s+", "");
			if (spec.equals("EMPTY")) {
				elem.type = CMElementDeclaration.EMPTY;
			} else if (spec.equals("ANY")) {
				elem.type = CMElementDeclaration.ANY;
			} else if (spec.startsWith("(#PCDATA)")) {
				elem.type = CMElementDeclaration.PCDATA;
			} else {
				elem.type = spec.startsWith("(#PCDATA") ? CMElementDeclaration.MIXED : CMElementDeclaration.ELEMENT;
				elem.setContent(new ContentParser(spec, elements).particle());
			}
		}
		return doc;
	}

	private static int indexOfSpace(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (Character.isWhitespace(s.charAt(i))) {
				return i;
			}
		}
		return -1;
	}

	private static CMAttributeDeclaration attribute(CMDocument doc, String name, String type, String dflt) {
		CMDataTypeImpl dataType;
		// A NOTATION type with its name list also ends in ')', so it becomes ENUM here rather than
		// NOTATION.
		if (type.endsWith(")")) {
			String values = type.substring(type.indexOf('(') + 1, type.length() - 1);
			dataType = new CMDataTypeImpl(CMDataType.ENUM, values.trim().split("\\s*\\|\\s*"));
		} else {
			dataType = new CMDataTypeImpl(type, (String) null);
		}
		int usage = CMAttributeDeclaration.OPTIONAL;
		if (dflt.equals("#REQUIRED")) {
			usage = CMAttributeDeclaration.REQUIRED;
		} else if (dflt.startsWith("#FIXED")) {
			usage = CMAttributeDeclaration.FIXED;
		}
		CMAttributeDeclarationImpl attr = new CMAttributeDeclarationImpl(name, usage, dataType);
		attr.setCMDocument(doc);
		return attr;
	}

	/** Element declaration whose content type comes from the DTD. */
	static class Element extends CMElementDeclarationImpl {
		int type = CMElementDeclaration.EMPTY;

		Element(CMDocument doc, String name) {
			super(doc, name);
		}

		@Override
		public int getContentType() {
			return type;
		}
	}

	/** Reads a content particle such as (a,b?,(c|d)*)+ into groups of element references. */
	static class ContentParser {
		private final String mSpec;
		private final CMNamedNodeMapImpl mElements;
		private int mPos;

		ContentParser(String spec, CMNamedNodeMapImpl elements) {
			mSpec = spec;
			mElements = elements;
		}

		CMContent particle() {
			CMContent content;
			if (mPos < mSpec.length() && mSpec.charAt(mPos) == '(') {
				mPos++;
				CMNodeListImpl children = new CMNodeListImpl();
				int operator = CMGroup.SEQUENCE;
				while (mPos < mSpec.length() && mSpec.charAt(mPos) != ')') {
					char c = mSpec.charAt(mPos);
					if (c == '|' || c == ',') {
						operator = (c == '|') ? CMGroup.CHOICE : CMGroup.SEQUENCE;
						mPos++;
						continue;
					}
					CMContent child = particle();
					if (child != null) {
						children.add(child);
					}
				}
				mPos++;
				content = new CMGroupImpl(children, operator);
			} else {
				int start = mPos;
				while (mPos < mSpec.length() && "()|,?*+".indexOf(mSpec.charAt(mPos)) < 0) {
					mPos++;
				}
				String name = mSpec.substring(start, mPos);
				content = name.equals("#PCDATA") ? null : (CMContent) mElements.getNamedItem(name);
				if (content == null) {
					return null;
				}
			}
			char occ = mPos < mSpec.length() ? mSpec.charAt(mPos) : ' ';
			if (!(content instanceof CMGroupImpl) && "?*+".indexOf(occ) >= 0) {
				// an element is shared by every model that names it, so its occurrence goes on a group
				CMNodeListImpl one = new CMNodeListImpl();
				one.add(content);
				content = new CMGroupImpl(one, CMGroup.SEQUENCE);
			}
			if (content instanceof CMGroupImpl) {
				CMContentImpl c = (CMContentImpl) content;
				c.setMinOccur((occ == '?' || occ == '*') ? 0 : 1);
				c.setMaxOccur((occ == '*' || occ == '+') ? -1 : 1);
			}
			if (occ == '?' || occ == '*' || occ == '+') {
				mPos++;
			}
			return content;
		}
	}
}
