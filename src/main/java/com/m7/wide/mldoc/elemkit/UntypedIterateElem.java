package com.m7.wide.mldoc.elemkit;

import com.m7.util.TypeUtil;
import com.m7.wide.mldoc.AttrValueUtil;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.ValueReference;
import com.m7.wide.webapp.Variable;

/**
 * An iterate element whose iteration var type is stored in a child comment, specifying its
 * fully-qualified type if different from the element's implicit iteration var type.
 */
public abstract class UntypedIterateElem extends IterateElem
{
    /**
     * Comments with the old prefix are still recognised when read. Comments written here always
     * use the new prefix.
     */
    private static final String TYPE_COMMENT_PREFIX = "<%-- workshop:varType=\"";
    private static final String OLD_TYPE_COMMENT_PREFIX = "<%-- nitrox:varType=\"";
    private static final String TYPE_COMMENT_SUFFIX = "\" --%>";

    public UntypedIterateElem(Document doc)
    { super(doc); }

    public abstract String getIterVarNameAttr();

    public abstract String getEnumerableNameAttr();

    /**
     * Reconcile the comment that declares the iteration variable's type. The comment is removed
     * if the iter var type is unspecified or matches the implicit iteration var type.
     */
    public void syncIterVarType()
    {
        // typeName stays null when there is no iteration var, its type is unspecified, or it
        // matches the implicit type. Null means no type comment should exist.
        String typeName = null;
        Variable iterVar = getIterVar();
        if (iterVar != null)
        {
            DataType dt = iterVar.getType();
            if (!dt.isUnspecified())
                typeName = dt.getName();
        }
        if (typeName != null)
        {
            DataType implicitType = getImplicitIterVarType();
            if (implicitType != null && typeName.equals(implicitType.getName()))
                typeName = null;
        }
        Document document = getDocument();
        DocumentElement typeCommentElem = findTypeCommentElem();
        if (typeCommentElem != null)
        {
            if (typeName != null)
            {
                String commentText = TYPE_COMMENT_PREFIX + typeName + TYPE_COMMENT_SUFFIX;
                // Nothing is edited when the text already matches. A comment with the old prefix
                // never matches, so it gets rewritten with the new prefix.
                if (!commentText.equals(typeCommentElem.getText()))
                {
                    // 7 is the comment element type
                    DocumentElement newTypeCommentElem = document.createElement(7);
                    newTypeCommentElem.setText(commentText);
                    // An adopted element is edited through the document's modifier over the old
                    // comment's model range. An unadopted one has its children edited directly.
                    if (isAdopted())
                    {
                        Range range = new Range(typeCommentElem.getModelOffset(), typeCommentElem.getModelLength());
                        document.getModifier().replace(range, new DocFragmentElem(newTypeCommentElem));
                    }
                    else
                    {
                        // Inserting before removing keeps the new comment at the old one's
                        // position.
                        insertChildBefore(newTypeCommentElem, typeCommentElem);
                        removeChild(typeCommentElem);
                    }
                }
            }
            else
                removeChild(typeCommentElem);
        }
        else if (typeName != null)
        {
            typeCommentElem = document.createElement(7);
            typeCommentElem.setText(TYPE_COMMENT_PREFIX + typeName + TYPE_COMMENT_SUFFIX);
            // A new comment goes at the offset just past this element's model span when adopted.
            // Otherwise it is inserted before the first child.
            if (isAdopted())
            {
                Range range = new Range(getModelOffset() + getModelLength(), false);
                document.getModifier().replace(range, new DocFragmentElem(typeCommentElem));
            }
            else
                insertChildBefore(typeCommentElem, getChildrenCount() != 0 ? getChild(0) : null);
        }
    }

    /**
     * Only direct children of comment type are searched. The first one carrying either prefix is
     * returned.
     */
    private DocumentElement findTypeCommentElem()
    {
        int childCount = getChildrenCount();
        for (int i=0; i < childCount; i++)
        {
            DocumentElement child = getChild(i);
            if (child.getType() == COMMENT_ELEMENT)
            {
                String commentText = child.getText();
                if (commentText.startsWith(TYPE_COMMENT_PREFIX) ||  commentText.startsWith(OLD_TYPE_COMMENT_PREFIX))
                    return child;
            }
        }
        return null;
    }

    /** Extracts the type name from the type comment, if any */
    private String findIterVarType()
    {
        DocumentElement typeCommentElem = findTypeCommentElem();
        if (typeCommentElem != null)
        {
            String commentText = typeCommentElem.getText();
            int suffixIndex = commentText.indexOf(TYPE_COMMENT_SUFFIX);
            // A suffix must be present past the start of the text. For example, "<%--
            // workshop:varType=\"java.lang.String\" --%>" yields "java.lang.String".
            if (suffixIndex > 0)
            {
                // check for old prefix
                String prefix = commentText.startsWith(OLD_TYPE_COMMENT_PREFIX) ? OLD_TYPE_COMMENT_PREFIX : TYPE_COMMENT_PREFIX;
                return commentText.substring(prefix.length(), suffixIndex);
            }
        }
        return null;
    }

    public ValueReference getEnumValRef()
    {
        // Null when the enumerable attribute is absent.
        AttributeValue value = getAttributeValue(getEnumerableNameAttr());
        return value != null ? AttrValueUtil.getAttrValueRef(value, this) : null;
    }

    /**
     * Var's type is the implicit iteration var type if primitive; otherwise the type from the type
     * comment, falling back to the implicit type, or the unspecified type if there is none.
     */
    protected Variable computeIterVar()
    {
        String varName = ElementUtil.getFixedAttrValue(this, getIterVarNameAttr());
        if (varName == null)
            return null;
        DataType varType = getImplicitIterVarType();
        // A primitive implicit type is kept as is, and any type comment is ignored.
        if (varType == null || !TypeUtil.isPrimitive(varType.getName()))
        {
            String typeName = findIterVarType();
            // No imported names are passed, so the comment must hold a fully-qualified type name.
            if (typeName != null)
                varType = getDocument().getWebApp().getDataType(typeName, null);
            else if (varType == null)
                varType = DataType.getUnspecifiedType();
        }
        Variable var = new Variable(varName, varType, Variable.NESTED_SCOPE);
        var.setScriptable(false);
        return var;
    }

    /**
     * @param iterVar Syncs the type comment and updates the element's iteration var name attribute
     */
    protected void iterVarChanged(Variable iterVar)
    {
        // The type comment is synced before the name attribute is rewritten.
        syncIterVarType();
        String varName = iterVar.getName();
        setAttributeValue(getIterVarNameAttr(), new AttributeValue(varName));
    }
}
