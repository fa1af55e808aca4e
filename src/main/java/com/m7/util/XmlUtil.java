package com.m7.util;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtil {
	/**
	 * The URL may be either of a local file or a http URL -- so a query
	 * string may be included.
	 */
	public static Element parse(URL url) throws IOException {
		try {
			// external entities are not resolved
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Disabling external entities keeps content from outside the document out of the tree.
			// A parser that lacks either feature fails here with ParserConfigurationException.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The DOCTYPE itself is still processed. parseWithoutDocType removes it before
			// parsing.
			Document doc = builder.parse(url.toString());

			return doc.getDocumentElement();
		} catch (SAXException ex) {
			// Only the message is kept. The original exception is not attached as the cause.
			throw new IOException(ex.getMessage());
		} catch (ParserConfigurationException ex) {
			throw new IOException(ex.getMessage());
		}
	}
	
	/**
	 * The URL may be either of a local file or a http URL -- so a query
	 * string may be included.
	 */
	public static Element parseWithoutDocType(URL url) throws IOException {
	    // read the file contents into a string
	    String fileContent = new UrlReader(url).readTextContent();
	    // now remove the DOCTYPE
	    fileContent = removeDocType(fileContent);
	    
	    // get a reader from the string and parse
	    Reader reader = new StringReader(fileContent);
		try {
			// external entities are not resolved
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(reader));
			return doc.getDocumentElement();
		}
		catch (Exception ex) {
		    // IOExceptions from reading pass through unchanged, and all others are wrapped.
		    if (ex instanceof IOException) {
		        throw (IOException)ex;
		    }
			throw new IOException(ex.getMessage());
		}
	}
	
	/**
	 * remove DOCTYPE from an xml string 
	 */
	public static String removeDocType(String content) {
	    // find the doc type
	    int index1 = content.indexOf("<!DOCTYPE");
	    if (index1 >= 0) {
	        int index2 = getDocTypeEnd(content, index1);
	        if (index2 > 0) {
	            content = content.substring(0, index1) + content.substring(index2 + 1);
	        }
	    }
	    return content;
	}

	/**
	 * The index of the '>' that ends the DOCTYPE starting at index1, or -1: the first '>' after
	 * "<!DOCTYPE", or, with an internal subset as in <!DOCTYPE a [<!ENTITY e "x">]>, the first '>'
	 * after the closing ']'.
	 */
	private static int getDocTypeEnd(String content, int index1) {
	    int index2 = content.indexOf(">", index1);
	    int bracket = content.indexOf("[", index1);
	    if (bracket >= 0 && bracket < index2) {
	        int close = content.indexOf("]", bracket);
	        index2 = close < 0 ? -1 : content.indexOf(">", close);
	    }
	    return index2;
	}
	
	/** 
	 * Returns the text value of this tag.
	 * If the tag has several children, their values are concatenated.
	 * <p>
	 * If the tag does not exist or the tag value is empty then
	 * null is returned.  An empty string is therefore never returned.
	 */
	public static String getTagText(Element e) {
		if (e == null) {
			return null;
		}

		String s = null;
		NodeList children = e.getChildNodes();
		int count = children.getLength();
		// With one child only its own value is used, so an element as the only child gives null.
		// With several children, element children add nothing: <a>x<b>y</b>z</a> gives "xz".
		if (count == 1) {
			Node n = e.getFirstChild();
			s = n.getNodeValue();
		}
		else if (count != 0) {
			StringBuffer buffer = new StringBuffer();
			for (int i=0; i<count; i++) {
				Node n = children.item(i);
				String nv = n.getNodeValue();
				if (nv != null) {
					buffer.append(nv);
				}
			}
			s = buffer.toString();
		}

		if (s != null) {
			s = s.trim();
		}
		// Whitespace-only text ends up null, like missing text.
		if (s != null && s.length() == 0) {
			s = null;
		}

		return s;
	}

	/**
	 * This treats the tag value as a single "a string containing
	 * a boolean".
	 */
	public static boolean getTagBoolValue(Element e) {
		return getTagBoolValue(e, false);
	}
	
	/**
	 * This treats the tag value as a single "a string containing
	 * a boolean".
	 */
	public static boolean getTagBoolValue(Element e, boolean defaultValue) {
		String s = getTagText(e);
		if (s == null) {
			return defaultValue;
		}
		// Only the exact lowercase "true" is true. "TRUE" or "yes" return false, not the default.
		if (s.equals("true")) {
			return true;
		}
		return false;
	}

	/**
	 * Gets the text value of the named tag.
	 */
	public static String getTagText(Node root, String tagName) {
		Element tag = getFirstNamedElement(root, tagName);
		if (tag == null) {
			return null;
		}
		return getTagText(tag);
	}

	/**
	 * Gets the bool value of the named tag.
	 */
	public static boolean getTagBoolValue(Node root, String tagName) {
		return getTagBoolValue(root, tagName, false);
	}

	/**
	 * Gets the bool value of the named tag.
	 */
	public static boolean getTagBoolValue(Node root, String tagName, boolean defaultValue) {
		Element tag = getFirstNamedElement(root, tagName);
		if (tag == null) {
			return defaultValue;
		}
		return getTagBoolValue(tag, defaultValue);
	}

	public static String getElemAttrValue(Element e, String attrName) {
		if (e != null) {
			Attr attrNode = e.getAttributeNode(attrName);
			if (attrNode != null) {
				String s = attrNode.getNodeValue();
				if (s != null && s.length() == 0) {
					s = null;
				}
				return s;
			}
		}
		return null;
	}
	
	public static boolean getElemBoolAttrValue(Element e, String attrName, boolean defaultValue) {
        String s = XmlUtil.getElemAttrValue(e, attrName);
        if (s == null) {
            return defaultValue;
        }
        if (s.equals("true")) {
            return true;
        }
        return false;
	}
	
	public static boolean getElemBoolAttrValue(Element e, String attrName) {
		return getElemBoolAttrValue(e, attrName, false);
	}
	
	public static boolean setElemBoolAttrValue(Element element, String attrName, 
			                                   boolean attrVal, boolean defaultVal) {
		String valStr;
		if (attrVal) {
			// The attribute is omitted when the value equals the default. For example, attrVal
			// true with defaultVal true removes it.
			valStr = defaultVal ? null : "true";
		}
		else {
			valStr = defaultVal ? "false" : null;
		}
		return setElemAttrValue(element, attrName, valStr);
	}
	
	public static boolean setElemBoolAttrValue(Element element, String attrName, boolean attrVal) {
		return setElemBoolAttrValue(element, attrName, attrVal, false);
	}
	
	public static Element getFirstNamedElement(Node parent, String name, boolean searchNested) {
		if (searchNested) {
			// Nested search casts parent to Element and returns the first match in document order
			// among all descendants.
			NodeList nodeList = ((Element)parent).getElementsByTagName(name);
			if (nodeList != null && nodeList.getLength() != 0) {
				return (Element)nodeList.item(0);
			}
		}
		else {
			for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.ELEMENT_NODE &&
					child.getNodeName().equals(name)) {
					return (Element)child;
				}
			}
		}
		return null;
	}

	public static Element getFirstNamedElement(Node parent, String name) {
		return getFirstNamedElement(parent, name, false);
	}

	public static List getElementsByTagNameShallow(Element root, String tag) {
		NodeList kids = root.getChildNodes();
		if (kids == null) {
			// Collections.EMPTY_LIST is immutable, while the list built below is not.
			return Collections.EMPTY_LIST;
		}
		List result = new ArrayList();
		int count = kids.getLength();
		for (int i=0; i<count; i++) {
			Node n = kids.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE &&
				n.getNodeName().equals(tag)) {
				result.add(n);
			}
		}
		return result;
	}
	
	/**
	 * Sets the tag text to the specified value.
	 * A null "text" is equivalent to not existing.
	 * <p>
	 * An empty text is treated as null.
	 * <p>
	 * Returns true if the tag was changed.
	 */
	public static boolean setTagText(Element e, String tagName, String text) {
		if (text != null && text.length() == 0) {
			text = null;
		}
		String oldVal = getTagText(e, tagName);
		// The old value comes trimmed from getTagText, and null means the tag is absent or blank.
		boolean same = ObjectUtil.equalObjects(oldVal, text, false);
		if (same) {
			return false;
		}

		Element tagElem = getFirstNamedElement(e, tagName);
		if (text == null && tagElem != null) {
			// Null or empty text removes the first matching child element entirely.
			e.removeChild(tagElem);
			return true;
		}
		
		if (tagElem == null) {
			tagElem = e.getOwnerDocument().createElement(tagName);
			e.insertBefore(tagElem, null); // must go at end
		}

		Node n = tagElem.getFirstChild();
		if (n != null) {
			// Only the first child's value is replaced and any further children are kept. If that
			// child is an element, DOM ignores setNodeValue.
			n.setNodeValue(text);
		}
		else {
			Text textNode = e.getOwnerDocument().createTextNode(text);
			tagElem.insertBefore(textNode, null);
		}
		
		return true;
	}

	public static boolean setElemAttrValue(Element element, String attrName, String attrVal) {
		if (attrVal != null && attrVal.length() == 0) {
			attrVal = null;
		}
		String oldVal = getElemAttrValue(element, attrName);
		boolean same = ObjectUtil.equalObjects(oldVal, attrVal, false);
		if (same) {
			return false;
		}
		if (attrVal == null) {
			element.removeAttribute(attrName);
		}
		else {
			element.setAttribute(attrName, attrVal);
		}
		return true;
	}

    public static void removeChildTags(Element parentElem, String tagName) {
        // getElementsByTagName matches all descendants, but removeChild accepts only direct
        // children, so nested matches are skipped.
        NodeList list = parentElem.getElementsByTagName(tagName);
        int count = list.getLength();
        if (count == 0) {
            return;
        }
        // The NodeList is live and shrinks on each removal, so walking backwards keeps the indexes
        // valid.
        for (int i=count-1; i>=0; i--) {
            if (list.item(i).getParentNode() == parentElem) {
                parentElem.removeChild(list.item(i));
            }
        }
    }
	  
	public static String getDocTypeString(File xmlFile) throws IOException {
		return getDocTypeString(FileUtil.readTextFile(xmlFile));
	}
	
	public static String getDocTypeString(String xmlFileContent) {
		// find the DOCTYPE string
		int index1 = xmlFileContent.indexOf("<!DOCTYPE");
		if (index1 >= 0) {
			int index2 = getDocTypeEnd(xmlFileContent, index1);
			if (index2 > 0) {
				return xmlFileContent.substring(index1, index2+1);
			}
		}
		return null;
	}
	
}
