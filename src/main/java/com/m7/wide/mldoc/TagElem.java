/*
 * Represents a generic markup tag in the document model: it records in a flag byte whether the tag
 * is self-ended, merges its inline style attribute with an optional overriding style, and builds
 * the variables declared by its tag definition. The variables are built on first use and cached in
 * mVars. invalidateCache clears that cache, so getCountVariables and getVariable share one array
 * until the next invalidation. Inserting a child into a self-ended tag first turns it into an open
 * tag.
 */
package com.m7.wide.mldoc;

import com.m7.wide.FileMessage;
import com.m7.wide.Marker;
import com.m7.wide.doceditor.marker.ElemMarker;
import com.m7.wide.mldoc.css.CssException;
import com.m7.wide.mldoc.css.CssParseUtil;
import com.m7.wide.mldoc.css.CssStyle;
import com.m7.wide.mldoc.elemkit.VarDeclarationElem;
import com.m7.wide.mldoc.internal.TagCollector;
import com.m7.wide.project.artifact.collectors.IArtifactCollectionMgr;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.Variable;
import com.m7.wide.webapp.VariableMetaData;
import com.m7.wide.webapp.WebApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic tag element.
 */
public class TagElem extends DefaultElem implements VarDeclarationElem
{
//------------------------------------------------------------------------------
// Private Definitions
//------------------------------------------------------------------------------
    private static final byte SELF_ENDED = 0x001;
    
//------------------------------------------------------------------------------
// Member Fields
//------------------------------------------------------------------------------
    private byte mTagFlags;
    private CssStyle mOverridingStyle;
    private Variable[] mVars;
			
//------------------------------------------------------------------------------
// Constructors
//------------------------------------------------------------------------------
    public TagElem(Document doc)
    {
        super(3, doc);
    }

//------------------------------------------------------------------------------
// Public Methods
//------------------------------------------------------------------------------
    public void setOverridingStyle(CssStyle style) {
        mOverridingStyle = style;
        // Invalidates the computed CSS style so that getInlineStyle's merge with the new override
        // takes effect.
        invalidateCssStyle();
    }
    
    public CssStyle getOverridingStyle() {
        return mOverridingStyle;
    }

    public boolean isSelfEnded()
    {
        return (mTagFlags & SELF_ENDED) != 0;
    }

    public void setSelfEnded(boolean selfEnded)
    {
        // Sets or clears only the SELF_ENDED bit, leaving any other bits of mTagFlags unchanged.
        if (selfEnded)
			mTagFlags |= SELF_ENDED;
		else
			mTagFlags &= ~SELF_ENDED;
    }
	
	public boolean reparseOnModify() {
		return false;
	}

    public void preReplace(PreReplaceInfo pri)
    {
	}

    //----
    // Document Element interface.
    //----
    public Range getRange()
    {
        return new Range(getModelOffset(), ElementUtil.getTotalElemLen(this));
    }

    public Range getChildrenRange()
    {
        // With no children the result is null rather than an empty range.
        if (getChildrenCount() == 0)
            return null;

        int length = getModelLength();
		// Children start right after the tag's own text and cover the rest of the total length;
		// e.g. offset 10, own length 5, total 20 gives Range(15, 15).
		return new Range(getModelOffset() + length, getTotalModelLength() - length);
    }
    
    public FileMessage createErrorMessage(String msg, int severity)
    {
    	return new ElementMessage(this, msg, severity);    	
    }

    public Marker getMarker()
    {
        return new ElemMarker(this);
    }

	
	/**
	 * Builds the variables declared by this tag from its definition's
	 * variable metadata, caching the result until the cache is invalidated.
	 */
	private Variable[] getVars() {
		// A null cache means not yet built; an empty definition stores EMPTY_VARS so later calls
		// also hit the cache.
		if (mVars != null)
			return mVars;
		
		List vmdList = getTagDefinition().getVariablesMetaData();
		int count = vmdList.size();
		if (count == 0) {
			mVars = EMPTY_VARS;
			return mVars;
		}
		List vars = new ArrayList(count);
		Document document = getDocument();
		WebApp webApp = document.getWebApp();
		String varName;
		String varTypeName;
		DataType varType;
		for (int i = 0; i < count; i++) {
			VariableMetaData vmd = (VariableMetaData)vmdList.get(i);
			varName = vmd.getNameGiven();
			// The name comes from the metadata first, else from the fixed value of the attribute
			// it names; entries with neither are skipped, so the array can be shorter than the
			// metadata list.
			if (varName == null || varName.length() == 0) {
				String attrName = vmd.getNameFromAttribute();
				if (attrName == null || attrName.length() == 0)
					continue;
				varName = ElementUtil.getFixedAttrValue(this, attrName);
				if (varName == null)
					continue;
			}
			// Reset each pass because varTypeName carries over from the previous variable.
			varTypeName = null;
			String attrName = vmd.getTypeFromAttribute();
			if (attrName != null)
				varTypeName = ElementUtil.getFixedAttrValue(this, attrName);
			if (varTypeName == null)
				varTypeName = vmd.getVariableTypeName();
			// An attribute-supplied type wins over the declared type name; with neither, the
			// variable gets the unspecified type.
			if (varTypeName != null)
				varType = webApp.getDataType(varTypeName, document.getImportedTypeNames());
			else
				varType = DataType.getUnspecifiedType();
			// The scope follows the same order, a given scope then an attribute value, and may
			// stay null when handed to Variable.scopeFromStr.
			String scopeStr = vmd.getScopeGiven();
			if (scopeStr == null) {
				attrName = vmd.getScopeFromAttribute();
				if (attrName != null)
					scopeStr = ElementUtil.getFixedAttrValue(this, attrName);
			}
			Variable var = new Variable(varName, varType, Variable.scopeFromStr(scopeStr));
			var.setScriptable(vmd.isDeclare());
			vars.add(var);
		}
		mVars = (Variable[])vars.toArray(new Variable[vars.size()]);
		return mVars;
	}    

	protected CssStyle getInlineStyle()
	{
		String styleDecls = ElementUtil.getFixedAttrValue(this, "style");
		// Only a present style value without a "${" expression is parsed; overriding properties
		// are then applied on top of the parsed ones.
		if (styleDecls != null && styleDecls.indexOf("${") < 0) {
			try {
				CssStyle s = new CssStyle(CssParseUtil.parseStyleDeclaration(styleDecls));
				if (mOverridingStyle != null)
					s.setAllProperties(mOverridingStyle);
				return s;
			}
			catch (CssException ex) {
			}
		}        
			
		// Reached when there is no style attribute, it holds an expression, or parsing threw
		// CssException; the result may then be null.
		return mOverridingStyle;
	}

	public void insertChildBefore(DocumentElement newChild, DocumentElement refChild)
	{            
		// A self-ended tag cannot hold children: an adopted one trips the assertion and the insert
		// is skipped; otherwise the tag is reopened and its text cleared before inserting.
		if (isSelfEnded()) {
			if (isAdopted()) {
				assert false;
				return;
			}
			else {
				setSelfEnded(false);
				setText(null);
			}
		}
		
		super.insertChildBefore(newChild, refChild);
	}    
    
	protected void invalidateCache(boolean invalidateAttrValuesCache) {            
		// Clearing the variables forces getVars to rebuild them from the current attribute values.
		mVars = null;
		super.invalidateCache(invalidateAttrValuesCache);
	}
    
	public void collectArtifacts(IArtifactCollectionMgr iacm) {
		super.collectArtifacts(iacm);
		TagCollector.collectArtifacts(iacm, this);        
	}
    
    //----
    // VarDeclarationElem methods
    //----
	public int getCountVariables()
	{
		return getVars().length;
	}

	public Variable getVariable(int index)
	{
		// The index is not checked here, so one outside 0..getCountVariables()-1 throws
		// ArrayIndexOutOfBoundsException.
		return getVars()[index];
	}

//------------------------------------------------------------------------------
// Private Member Data
//------------------------------------------------------------------------------
	private static Variable[] EMPTY_VARS = new Variable[0];
}
