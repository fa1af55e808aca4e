package com.m7.wide.mldoc;

import com.m7.wide.mldoc.elemkit.VarDeclarationElem;
import com.m7.wide.webapp.ExternalVariable;
import com.m7.wide.webapp.Variable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Iterator for iterating over all elemnts within a document that defines variables. The variables are specific by
 * <code>VarDeclarationElem</code>.
 */
public class VariableIterator implements Iterator {
	private Document mDocument;
	private ElementFilter mFilter;
	private int mOffset;
	private int mCurrIndex;
	private List mVars;
	private String mVarName;
	private boolean mSortByName;
	private boolean mRetrievePageIncluded;

	/**
	 * Creates default iterator.
	 * 
	 * @param aDoc
	 *            The document to iterate over.
	 */
	public VariableIterator(Document aDoc) {
		this(aDoc, null);
	}

	/**
	 * Creates iterator with element filter used to determine which elements are included during iteration.
	 * 
	 * @param aDoc
	 *            The document to iterate over.
	 * @param aFilter
	 *            The filter.
	 */
	public VariableIterator(Document aDoc, ElementFilter aFilter) {
		mDocument = aDoc;
		mFilter = aFilter;
		mOffset = -1;
		mCurrIndex = -1;
	}

	/**
	 * Sets offset to limit iteration.
	 * 
	 * @param aOffset
	 *            The offset.
	 */
	public void setOffset(int aOffset) {
		mOffset = aOffset;
	}

	/**
	 * Sets the name of the variable to look for.
	 * 
	 * @param aVarName
	 *            The variable name.
	 */
	public void setVarName(String aVarName) {
		mVarName = aVarName;
	}

	/**
	 * Set flag to sort by name.
	 * 
	 * @param aSortByName
	 *            sort by name iff true
	 */
	public void setSortByName(boolean aSortByName) {
		mSortByName = aSortByName;
	}

	/**
	 * Sets flag determining to retrieve included page or not.
	 * 
	 * @param aRetrievePageIncluded
	 *            whether or not to include var declared by included pages
	 * 
	 */
	public void setRetrievePageIncluded(boolean aRetrievePageIncluded) {
		mRetrievePageIncluded = aRetrievePageIncluded;
	}

	// Advances to and returns the next variable
	public Variable nextVar() {
		// Requires an earlier hasNext(), which builds the list. The index starts at -1 and is
		// incremented before use.
		return ((VarInfo) mVars.get(++mCurrIndex)).mVar;
	}

	/**
	 * Get the represented document element for the current variable;
	 * 
	 * @return <code>DocumentElement</code>
	 */
	public DocumentElement getElem() {
		// Null for external variables, which have no declaring element.
		return ((VarInfo) mVars.get(mCurrIndex)).mElem;
	}

	// Gathers list of ML varaibles
	private void computeVars() {
		// The list is built once, so setters called after the first hasNext() have no effect.
		if (mVars != null) {
			return; // Done already
		}

		mVars = new ArrayList();
		Range range;
		// The default mOffset of -1 scans the whole document; otherwise only from 0 up to mOffset.
		if (mOffset >= 0) {
			range = new Range(0, mOffset);
		} else {
			range = new Range(0, mDocument.getLength());
		}

		// Element kinds to visit; 0x100 excludes content of included pages
		int whatToShow = 81;
		if (!mRetrievePageIncluded) {
			whatToShow |= 0x100;
		}

		for (ElementIterator iter = mDocument.getElementIterator(range, whatToShow, mFilter); iter.hasNext();) {
			DocumentElement elem = (DocumentElement) iter.next();
			if (elem instanceof VarDeclarationElem) {
				addVarDeclaration((VarDeclarationElem) elem);
			}
		}
		// try to find var in ml doc, first
		if (mVarName != null && !mVars.isEmpty()) {
			if (mVars.size() > 1) {
				// use the last one found which should be the local one
				// get the last one 
				Object last = mVars.get(mVars.size() - 1);
				// clear all
				mVars.clear();
				// and add the last var
				mVars.add(last);
			}

			return;
		}

		// add external vars
		addExternalVars();

		// sort the var list by name when set
		if (mSortByName) {
			// Case-insensitive, so "abc" and "ABC" compare equal and keep their order, since
			// Collections.sort is stable.
			Collections.sort(mVars, new Comparator() {
				public int compare(Object o1, Object o2) {
					return ((VarInfo) o1).mVar.getName().compareToIgnoreCase(((VarInfo) o2).mVar.getName());
				}
			});
		}
	}

	// Adds ML vars from given VarDeclarationElem
	private void addVarDeclaration(VarDeclarationElem aVDE) {
		int n = aVDE.getCountVariables();
		for (int i = 0; i < n; i++) {
			Variable var = aVDE.getVariable(i);
			if (mVarName == null || mVarName.equals(var.getName())) {
				mVars.add(new VarInfo(var, (DocumentElement) aVDE));
			}
		}
	}

	// Adds all external vars if they aren't already
	private void addExternalVars() {
		// Declared variables hide external ones with the same name. With a name set, only the
		// first matching external variable is added.
		List xVars = mDocument.getExternalVars();
		int n = xVars.size();
		for (int i = 0; i < n; i++) {

			ExternalVariable xVar = (ExternalVariable) xVars.get(i);
			String xVarName = xVar.getName();
			if (mVarName == null) {
				boolean addIt = true;
				int countVars = mVars.size();
				for (int j = 0; j < countVars; j++) {
					VarInfo vi = (VarInfo) mVars.get(j);
					if (xVarName.equals(vi.mVar.getName())) {
						addIt = false;
						break;
					}
				}
				if (addIt) {
					mVars.add(new VarInfo(xVar, null));
				}
			} else if (mVarName.equals(xVarName)) {
				// we got external variable added
				mVars.add(new VarInfo(xVar, null));

				return;
			}
		}
	}

	/**
	 * @see java.util.Iterator#hasNext()
	 */
	public boolean hasNext() {
		computeVars();
		return (mCurrIndex + 1) < mVars.size();
	}

	public Object next() {
		return nextVar();
	}

	public void remove() {
		assert false;
	}

	// Custom class to hold variable and its xml doc element reference, if any.
	private static class VarInfo {
		Variable mVar;
		DocumentElement mElem;

		public VarInfo(Variable aVar, DocumentElement aElem) {
			mVar = aVar;
			mElem = aElem;
		}

	}

}
