/*
 * Binds to a variable and an optional field given by name and builds its value reference lazily
 * from those names. It can be flagged as server script, which skips value-reference validation.
 */
package com.m7.wide.mldoc.elemkit;

import com.m7.wide.mldoc.DefaultElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.webapp.ValueReference;

import java.util.List;

public class ExpressionElem
	extends DefaultElem
	implements ValueRefOutElem
{
	private String mVarName;
	private String mFieldName;

	/**
	 * Bit flags, of which only SERVER_SCRIPT (bit 1) is used.
	 */
	private byte mFlags;
	private static final byte SERVER_SCRIPT = 1;

	public ExpressionElem(Document doc)
	{
		super(10, doc);
	}

	public void setExprVarName(String varName)
	{
		mVarName = varName;
	}

	public String getExprVarName()
	{
		return mVarName;
	}

	public void setExprFieldName(String fieldName)
	{
		mFieldName = fieldName;
	}

	public String getExprFieldName()
	{
		return mFieldName;
	}

	public boolean isServerScript()
	{
		return (mFlags & SERVER_SCRIPT) != 0;
	}

	/**
	 * Sets or clears only the SERVER_SCRIPT bit and leaves any other bits as they were.
	 */
	public void setServerScript(boolean isss)
	{
		if (isss)
			mFlags |= SERVER_SCRIPT;
		else
			mFlags &= ~SERVER_SCRIPT;
	}

	public void setContainingTag(DocumentElement tagElem, TagAttribute attr)
	{
	}

	protected ValueReference createValueRef(String varName, String fieldName)
	{
		return DocumentUtil.createValueRef(getDocument(), getModelOffset(), varName,
			fieldName);
	}

	/**
	 * Builds the reference once from the stored names and caches it through setValueRef, so later
	 * calls return the same object; with no variable name set it stays null. Synchronized so that
	 * concurrent callers do not build it twice.
	 */
	public synchronized ValueReference getValueRef()
	{
		ValueReference vr = super.getValueRef();
		if (vr == null && getExprVarName() != null)
		{
			vr = createValueRef(getExprVarName(), getExprFieldName());
			setValueRef(vr);
		}
		return vr;
	}

	protected boolean validateValueRef(List errors)
	{
		if (!isServerScript())
			return super.validateValueRef(errors);
		else
			return true;
	}
}
