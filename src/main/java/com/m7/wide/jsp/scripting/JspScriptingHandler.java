/*
 * Handles the five JSP scripting forms with one class, one instance for each prefix, fixed at
 * construction to a prefix, a suffix and literal delimiters. Both getScanInfo and parse check with
 * kind() that the text's longest JSP prefix is this instance's own, so the plain "<%" instance
 * never claims "<%=" or "<%--" text. parse turns matching text into a document element whose kind
 * depends on the prefix and on whether the script sits inside another element.
 */
package com.m7.wide.jsp.scripting;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.assist.ContentAssistant;
import com.m7.wide.mldoc.assist.DocumentScriptingHandler;
import com.m7.wide.mldoc.assist.NavigationAssistant;
import com.m7.wide.mldoc.assist.ScanInfo;
import com.m7.wide.mldoc.assist.SyntaxHiliteAssistant;
import com.m7.wide.mldoc.elemkit.ExpressionElem;
import com.m7.wide.mldoc.parser.ParserUtil;
import com.m7.wide.mldoc.parser.Scanner;
import com.m7.wide.mldoc.parser.ScannerTagInfo;

/**
 * The JSP scripting elements, one handler a prefix: comments (<%-- --%>), directives
 * (<%@ name attr="value" %>, the tags "directive-name" of the JSP tag library), expressions
 * (<%= %>), declarations (<%! %>) and scriptlets (<% %>). The scanner tries the longest prefix
 * first. The Java assist and navigation inside scripts are not part of this plug-in, so the
 * handler has no assistants.
 */
public class JspScriptingHandler implements DocumentScriptingHandler
{
    public static final String COMMENT = "<%--";
    public static final String DIRECTIVE = "<%@";
    public static final String EXPRESSION = "<%=";
    public static final String DECLARATION = "<%!";
    public static final String SCRIPTLET = "<%";

    /**
     * The handlers of a JSP page, longest prefix first.
     */
    public static DocumentScriptingHandler[] createHandlers()
    {
        // Comments get null literal delimiters. The other four forms treat double and single
        // quotes as literal delimiters, with a backslash as the escape character.
        return new DocumentScriptingHandler[] {
            new JspScriptingHandler(COMMENT, "--%>", null),
            new JspScriptingHandler(DIRECTIVE, "%>", "\"'"),
            new JspScriptingHandler(EXPRESSION, "%>", "\"'"),
            new JspScriptingHandler(DECLARATION, "%>", "\"'"),
            new JspScriptingHandler(SCRIPTLET, "%>", "\"'") };
    }

    private JspScriptingHandler(String prefix, String suffix, String delimiters)
    {
        mPrefix = prefix;
        mSuffix = suffix;
        mDelimiters = delimiters;
    }

    public String getScriptId()
    {
        return "jsp";
    }

    /**
     * The script of length len at start in source, when it is one of this handler's: in the page
     * (no parent) every kind gives its element; in an attribute value only a whole expression does,
     * anything else stays a string.
     */
    public DocumentElement parse(String source, int start, int len, Document doc, DocumentElement parentComponent,
            String contentType)
    {
        // start + len must lie within source, or substring throws.
        String text = source.substring(start, start + len);
        // A short text is refused: "<%>" starts with "<%" and ends with "%>", but its 3 characters
        // are fewer than the 4 that the prefix and suffix need. The kind check refuses "<%= x %>"
        // in the SCRIPTLET instance, because kind gives "<%=".
        if (!text.startsWith(mPrefix) || !text.endsWith(mSuffix) || text.length() < mPrefix.length() + mSuffix.length()
                || !mPrefix.equals(kind(text)))
            return null;

        // Inside an attribute value only an expression becomes an element, and it keeps the full
        // text including its delimiters; every other form returns null.
        if (parentComponent != null)
        {
            if (!mPrefix.equals(EXPRESSION))
                return null;
            ExpressionElem expr = doc.createExprElement();
            expr.setServerScript(true);
            expr.setText(text);
            return expr;
        }

        if (mPrefix.equals(COMMENT))
            return doc.createElement(7);
        if (mPrefix.equals(EXPRESSION))
        {
            // The page-level expression is created without setting its text here, unlike the
            // attribute-value case above.
            ExpressionElem expr = doc.createExprElement();
            expr.setServerScript(true);
            return expr;
        }
        if (mPrefix.equals(DIRECTIVE))
        {
            // The directive is scanned as a tag, and its name gets the "directive-" prefix; for
            // example, "<%@ page import="x" %>" becomes the tag directive-page with an import
            // attribute.
            ScannerTagInfo info = Scanner.scanTag(text, doc);
            // A directive without a name, such as "<%@ %>", gives null.
            if (info.getName() == null || info.getName().length() == 0)
                return null;
            DocumentElement directive = doc.createTagElement(3, null, "directive-" + info.getName());
            ParserUtil.setStrAttributeValues(directive, info.getAttributesFiltered(doc));
            return directive;
        }
        // Only DECLARATION and SCRIPTLET reach this line, because every other prefix has returned
        // above.
        return doc.createElement(9);
    }

    /**
     * The longest JSP prefix the text starts with.
     */
    private static String kind(String text)
    {
        // The list is ordered longest prefix first. "<%" starts every form, so it must come last,
        // or every script would be reported as a scriptlet.
        String[] prefixes = { COMMENT, DIRECTIVE, EXPRESSION, DECLARATION, SCRIPTLET };
        for (int i = 0; i < prefixes.length; i++)
        {
            if (text.startsWith(prefixes[i]))
                return prefixes[i];
        }
        return null;
    }

    public String getScriptPrefix()
    {
        return mPrefix;
    }

    public String getScriptSuffix()
    {
        return mSuffix;
    }

    public String getLiteralDelimiters()
    {
        return mDelimiters;
    }

    public char getLiteralEscapeChar()
    {
        return '\\';
    }

    /**
     * A directive is scanned as a tag whose name follows "<%@"; the other scripts are not tags.
     */
    public ScanInfo getScanInfo(String text)
    {
        // Null text, text that does not start with the prefix, or text of a longer kind gives
        // null.
        if (text == null || !text.startsWith(mPrefix) || !mPrefix.equals(kind(text)))
            return null;
        // Only a directive is scanned as a tag. The prefix length is passed along, for example 3
        // for "<%@".
        return new ScanInfo(mPrefix.equals(DIRECTIVE), mPrefix.length());
    }

    public SyntaxHiliteAssistant getSyntaxAssistant()
    {
        return null;
    }

    public ContentAssistant getContentAssistant()
    {
        return null;
    }

    public NavigationAssistant getNavigationAssistant()
    {
        return null;
    }

    private final String mPrefix;
    private final String mSuffix;
    private final String mDelimiters;
}
