/*
 * Answers the document framework's binding questions for JSP pages. Any element accepts a value
 * reference, which becomes a new expression element. Resource binding is refused and yields no
 * element.
 */
package com.m7.wide.jsp;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentBinder;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.elemkit.ExpressionElem;
import com.m7.wide.webapp.ValueReference;

/**
 * Binds JSP pages to variables with expression language references (${var.field}), in the page
 * and in attribute values. JSP pages have no resource binding of their own.
 */
public class JspDocBinder implements DocumentBinder
{
    public JspDocBinder(String pluginType)
    {
        // JspPlugin passes the plugin type from its metadata.
        mPluginType = pluginType;
    }

    public String getPluginType()
    {
        return mPluginType;
    }

    /**
     * Any element can take a reference, as an expression in its place or in an attribute value.
     */
    public boolean canBindToValRef(DocumentElement elem, ValueReference valRef)
    {
        return true;
    }

    public boolean canBindToRsrc(DocumentElement elem)
    {
        return false;
    }

    /**
     * The expression ${var} or ${var.field} of the value reference.
     */
    public DocumentElement createValRefElem(ValueReference valRef, Document doc, DocumentElement refElem)
    {
        ExpressionElem expr = doc.createExprElement();
        // The variable and field names are stored apart from the text, so both are at hand without
        // parsing the expression.
        expr.setExprVarName(valRef.getVariable().getName());
        expr.setExprFieldName(valRef.getFieldName());
        // The text wraps the value reference's string form, so a reference shown as "user.name"
        // gives "${user.name}".
        expr.setText("${" + valRef + "}");
        return expr;
    }

    public DocumentElement createResourceElem(String resName, String resType, Document doc, DocumentElement refElem)
    {
        return null;
    }

    private final String mPluginType;
}
