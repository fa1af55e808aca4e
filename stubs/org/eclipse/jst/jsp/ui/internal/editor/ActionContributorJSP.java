// Stand-in for WTP's JSP editor action contributor (org.eclipse.jst.jsp.ui): the XML editor's source actions.
package org.eclipse.jst.jsp.ui.internal.editor;

import org.eclipse.wst.xml.ui.internal.actions.ActionContributorXML;

public class ActionContributorJSP extends ActionContributorXML {
}
