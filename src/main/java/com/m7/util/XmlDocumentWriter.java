/*
 * Serializes a W3C DOM document as indented XML text, either to a caller's Writer or to a UTF-8
 * file. write stores the writer in a field and calls print, which picks a printX method by node
 * type; those methods call print again for each child, so the output follows document order. All
 * of them share the writer, the indent depth and the format flag. A doc-type string set through
 * setDocTypeStr before write is emitted right after the XML declaration.
 */
package com.m7.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlDocumentWriter {
    public void setDocTypeStr (String dtstr) {
        mDocTypeStr = dtstr;
    }

    public void write(Document doc, Writer writer) throws IOException {
        mWriter = writer;
        print(doc);
    }
    
    public void write(Document doc, File file) throws IOException {
        // The stream encoding is the same CHARSET that printDocNode declares in the header, and
        // the finally block closes the file even when printing throws.
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), CHARSET);
        try {
            write(doc, writer);
        }
        finally {
            writer.close();
        }
    }

    /**
     * @param node
     * @throws IOException
     */
    void print(Node node) throws IOException {

        if (node == null) {
            return;
        }

        int type = node.getNodeType();
        switch (type) {
                // print document
            case Node.DOCUMENT_NODE :
                {
                    printDocNode((Document)node);
                    break;
                }

                // print element with attributes
            case Node.ELEMENT_NODE :
                {
                    printElementNode(node);
                    break;
                }

                // handle entity reference nodes
            case Node.ENTITY_REFERENCE_NODE :
                {
                    printEntityReferenceNode(node);
                    break;
                }

                // print cdata sections
            case Node.TEXT_NODE :
            case Node.CDATA_SECTION_NODE :
                {
                    printTextNode(node);
                    break;
                }

                // print processing instruction
            case Node.PROCESSING_INSTRUCTION_NODE :
                {
                    printInstructionNode(node);
                    break;
                }

                // print comment
            case Node.COMMENT_NODE :
                {
                    printCommentNode(node);
                    break;
                }

            // Any node type not handled here throws, for example a DocumentType or
            // DocumentFragment; attributes never arrive here because printNodeAttr writes them.
            default :
                {
                    throw new IllegalArgumentException("unexpected mode type " + type);
                }
        }

    }

    /**
     * @param doc
     * @throws IOException
     */
    void printDocNode(Document doc) throws IOException {
        // The declaration always names UTF-8, so a Writer passed to write(Document, Writer) has to
        // encode UTF-8 for this header to match the bytes.
        mWriter.write("<?xml version=\"1.0\" encoding=\"" + CHARSET + "\"?>" + LINE_FEED);
        if (mDocTypeStr != null) {
            mWriter.write(mDocTypeStr + LINE_FEED);
        }
        // Only the document element is printed, so comments or processing instructions outside it
        // are not written, and the doc type comes only from mDocTypeStr.
        print(doc.getDocumentElement());
    }

    /**
     * @param node
     * @throws IOException
     */
    void printElementNode(Node node) throws IOException {

        // print the tag name and its attributes
        printIndent();
        mWriter.write('<');
        String nodeName = node.getNodeName();

        printDomStr(nodeName);

        printNodeAttr(node.getAttributes());

        // print children.  if no children, then close tag and return.
        NodeList children = node.getChildNodes();
        // hasTags records whether any element child was seen, so an element holding only text
        // stays on one line, e.g. <a>text</a>.
        boolean hasTags = false;
        boolean hasChildren = false;
        if (children != null && children.getLength() != 0) {
            // print close bracket
            hasChildren = true;
            mWriter.write('>');

            // recurse into children:
            //   at the first element child, print a newline,
            //   and indent all node children.

            int len = children.getLength();
            for (int i = 0; i < len; i++) {
                Node subNode = children.item(i);

                // The line feed and the indent increase happen once, at the first element child,
                // so text before it stays on the tag line: <p>hi<b/></p> prints "<p>hi", a
                // newline, "<b/>" one tab deeper, then "</p>" at p's indent.
                if (!hasTags && (subNode.getNodeType() == Node.ELEMENT_NODE)) {
                    // first element-type child
                    hasTags = true;
                    printLineFeed();
                    mIndent++;
                }

                print(subNode);
            }

            // The indent is restored only if it was raised, so the closing tag lines up with its
            // opening tag.
            if (hasTags) {
                mIndent--;
                printIndent();
            }

            // print end tag
            mWriter.write("</");
            printDomStr(nodeName);
            mWriter.write('>');
        }
        else {
            // An element with no children is written as a self-closing tag.
            mWriter.write("/>");
        }

        printLineFeed();
    }

    void printNodeAttr(NamedNodeMap attributes) throws IOException {
        for (int i = 0; i < attributes.getLength(); i++) {
            Node n = attributes.item(i);
            Attr attr = (Attr)n;

            // when formatting, wrap after every five attributes
            if (mFormat && (i != 0) && ((i % 5) == 0)) {
                printLineFeed();
                printIndent();
                mWriter.write('\t');
            }
            else
                mWriter.write(' ');

            printDomStr(attr.getName());
            mWriter.write("=\"");
            // Values are escaped by normalize, which includes turning '"' into &quot;, so the
            // double-quote delimiter cannot be closed early; names are written as they are.
            printDomStr(attr.getValue(), true);
            mWriter.write('\"');
        }
    }

    /**
     * @param node
     * @throws IOException
     */
    void printCommentNode(Node node) throws IOException {
        printIndent();
        mWriter.write("<!--");
        Comment comment = (Comment)node;
        String str = comment.getData();
        // Comment data is written without escaping.
        mWriter.write(str);
        mWriter.write("-->");
        printLineFeed();
    }

    /**
     * @param node
     * @throws IOException
     */
    void printEntityReferenceNode(Node node) throws IOException {
        NodeList children = node.getChildNodes();
        if (children != null) {
            int len = children.getLength();
            for (int i = 0; i < len; i++)
                print(children.item(i));
        }
    }

    /**
     * @param node
     * @throws IOException
     */
    void printInstructionNode(Node node) throws IOException {
        // Unlike elements and comments, a processing instruction gets no indent and no trailing
        // line feed.
        mWriter.write("<?");
        printDomStr(node.getNodeName());

        String data = node.getNodeValue();
        if (data != null && data.length() > 0) {
            mWriter.write(' ');
            printDomStr(data);
        }

        mWriter.write("?>");
    }

    /**
     * When formatting, text consisting only of white space is ignored.
     * @param node
     * @throws IOException
     */
    void printTextNode(Node node) throws IOException {
        String domStr = node.getNodeValue();

        if (mFormat == false) {
            printDomStr(domStr, true);
        }
        else {
            // if the string has no non-whitespace then 
            // it will not be displayed            
            boolean skip = true;
            if (domStr != null) {
                int count = domStr.length();
                for (int i = 0; i < count; i++) {
                    // Characters at or below 0x20, such as space, tab, CR and LF, count as white
                    // space, and any higher character keeps the node. mFormat starts true and
                    // nothing in this class changes it, so this branch is the one taken.
                    if (domStr.charAt(i) > 0x20) {
                        skip = false;
                        break;
                    }
                }
            }
            if (!skip) {
                printDomStr(domStr, true);
            }
        }
    }

    void printDomStr(String domStr) throws IOException {
        printDomStr(domStr, false);
    }

    void printDomStr(String domStr, boolean normalize) throws IOException {
        if (domStr != null) {
            // Only text nodes and attribute values ask for normalizing; tag names, processing
            // instruction data and the doc-type string go out raw.
            if (normalize) {
                domStr = normalize(domStr);
            }
            mWriter.write(domStr);
        }
    }

    void printIndent() throws IOException {
        if (mFormat) {
            for (int i = 0; i < mIndent; i++)
                mWriter.write('\t');
        }
    }

    void printLineFeed() throws IOException {
        printLineFeed(1);
    }

    void printLineFeed(int count) throws IOException {
        if (mFormat) {
            for (int i = 0; i < count; i++) {
                mWriter.write(LINE_FEED);
            }
        }
    }

    /**
     * Normalizes the given string: escapes markup characters, drops carriage
     * returns and turns line feeds into the platform line separator.
     */
    public static final String normalize(String str) {
        StringBuffer buffer = new StringBuffer();
        int count = str.length();
        for (int i = 0; i < count; i++) {
            char ch = str.charAt(i);
            switch (ch) {
                case '<' :
                    {
                        buffer.append("&lt;");
                        break;
                    }
                case '>' :
                    {
                        buffer.append("&gt;");
                        break;
                    }
                case '&' :
                    {
                        buffer.append("&amp;");
                        break;
                    }
                case '"' :
                    {
                        buffer.append("&quot;");
                        break;
                    }
                // A CR is dropped and an LF becomes LINE_FEED, so "a\r\nb" comes out as "a", one
                // platform separator, then "b".
                case 0x0D :
                    break;
                case 0x0A :
                    {
                        buffer.append(LINE_FEED);
                        break;
                    }
                default :
                    {
                        buffer.append(ch);
                        break;
                    }
            }
        }

        return buffer.toString();
    }

    private static final String CHARSET = "UTF-8";

    /**
     * Taken from the system property, so the line ending in the output depends on the platform
     * that runs the writer.
     */
    private static final String LINE_FEED = System.getProperty("line.separator");
    
    private String mDocTypeStr;

    private Writer mWriter = null;

    private boolean mFormat = true;

    /**
     * Nesting depth in tabs; printElementNode raises it by one for each open element that has
     * element children and lowers it again before that element's end tag.
     */
    private int mIndent = 0;
}
