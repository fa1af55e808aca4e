/*
 * Declares one request-scoped, non-scriptable variable from name and type attributes, and renders
 * itself as a var tag wrapped in a JSP comment.
 */
package com.m7.wide.mldoc.elemkit;

import com.m7.wide.mldoc.DefaultElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.Variable;

import java.util.Map;

public class ExternalVarDeclElem
	extends DefaultElem
	implements VarDeclarationElem
{
	public static final String PREFIX = "workshop";
	public static final String OLD_PREFIX = "nitrox";

	public static final String TAG_NAME = "var";

	public static final String OLD_TAG_NAME = "externalVar";

	private static final String VAR_NAME = "name";
	private static final String VAR_TYPE = "type";

	private Variable mVar;

	public ExternalVarDeclElem(String varName, String varType, Document doc)
	{
		super(7, doc);
		// Checked only when assertions are enabled; the factory below always passes a non-null
		// name and type.
		assert varName != null && varType != null;
		// The type name is resolved through the web app together with the document's imported type
		// names.
		DataType dt = doc.getWebApp().getDataType(varType, doc.getImportedTypeNames());
		mVar = new Variable(varName, dt, Variable.REQUEST_SCOPE);
		mVar.setScriptable(false);
	}

	public static ExternalVarDeclElem newExternalVarDeclElem(Document document,
		Map attributes)
	{
		String name = (String)attributes.get(VAR_NAME);
		// A missing or empty name yields no element at all, while a missing type falls back to
		// java.lang.Object.
		if (name == null || name.length() == 0)
			return null;

		String type = (String)attributes.get(VAR_TYPE);
		if (type == null)
			type = Object.class.getName();

		ExternalVarDeclElem elem = new ExternalVarDeclElem(name, type, document);

		return elem;
	}

	public void computeSourceCode()
	{
		Variable var = getVariable(0);
		StringBuffer buffer = new StringBuffer();
		buffer.append("<%-- <");
		buffer.append(PREFIX);
		buffer.append(':');
		buffer.append(TAG_NAME);
		buffer.append(' ');
		buffer.append(VAR_NAME);
		// Example: a variable user whose type is named Foo gives <%-- <workshop:var name="user"
		// type="Foo"/> --%>.
		buffer.append("=\"" + var.getName() + '"');
		buffer.append(' ');
		buffer.append(VAR_TYPE);
		buffer.append("=\"" + var.getType().getName() + '"');
		buffer.append("/> --%>");
		setText(buffer.toString());
	}

	public int getCountVariables()
	{
		return 1;
	}

	/**
	 * The index is ignored because getCountVariables always reports exactly one variable.
	 */
	public Variable getVariable(int index)
	{
		return mVar;
	}
}
