// Stand-in for WTP's JSP region types (org.eclipse.jst.jsp.core, not packaged by Debian): the names of the close regions.
package org.eclipse.jst.jsp.core.internal.regions;

/**
 * Types of the text regions that close JSP constructs.
 */
public interface DOMJSPRegionContexts {
	String JSP_CLOSE = "JSP_CLOSE";
	String JSP_COMMENT_CLOSE = "JSP_COMMENT_CLOSE";
	String JSP_DIRECTIVE_CLOSE = "JSP_DIRECTIVE_CLOSE";
}
