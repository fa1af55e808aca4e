/*
 * Base for iterating elements that declare at most one variable, the iteration variable, which
 * subclasses compute on demand. The result is cached until invalidateCache runs, or is replaced
 * through setIterVar, which notifies the subclass.
 */
package com.m7.wide.mldoc.elemkit;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.ValueReference;
import com.m7.wide.webapp.Variable;

/**
 * <code>IterateElem</code> base class for
 * all iterating elements.
 */
public abstract class IterateElem
	extends TagElem implements VarDeclarationElem
{
	private Variable mIterVar;

	public IterateElem(Document doc)
	{
		super(doc);
	}

	public final Variable getIterVar()
	{
		// A null result from computeIterVar is not cached, so it is computed again on the next
		// call.
		if (mIterVar == null)
			mIterVar = computeIterVar();
		return mIterVar;
	}

	public final void setIterVar(Variable iterVar)
	{
		mIterVar = iterVar;
		iterVarChanged(iterVar);
	}

	public DataType getImplicitIterVarType()
	{
		ValueReference enumValRef = getEnumValRef();
		if (enumValRef != null)
		{
			// The implicit type is the component type of the enumerated value's type; it is null
			// when there is no reference or no type.
			DataType dt =  enumValRef.getType();
			if (dt != null)
				return dt.getComponentType();
		}
		return null;
	}

	protected abstract Variable computeIterVar();

	protected abstract void iterVarChanged(Variable iterVar);

	public abstract ValueReference getEnumValRef();

	public abstract void setEnumValRef(ValueReference enumValRef);

	public int getCountVariables()
	{
		if (getIterVar() == null)
			return 0;
		else
			return 1;
	}

	public Variable getVariable(int index)
	{
		if (index == 0)
			return getIterVar();
		else
			return null;
	}

	protected void invalidateCache(boolean invalidateAttrValuesCache)
	{
		mIterVar = null;
		super.invalidateCache(invalidateAttrValuesCache);
	}
}
