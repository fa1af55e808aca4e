/*
 * Holds the form tag, the generation info for each input field and a display name. The integer
 * constants are the input-control codes stored per field in InputFieldGenInfo. That class decides
 * once, at construction, whether a field is multi-valued.
 */
package com.m7.wide.mldoc.generator;

import com.m7.wide.mldoc.TagElem;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.ValueReference;

/**
 * A class representing a form whose input items are automatically
 * generated. This calss is used as the base class for HTML form dialogs.
 * 
 */
public abstract class FormGenerator implements DocContentGenerator {

	public static final int
		TEXT_FIELD_INPUT_TYPE = 1,
		TEXT_AREA_INPUT_TYPE = 2,
		PASSWORD_INPUT_TYPE = 3,
		CHECKBOX_INPUT_TYPE = 4,
		MENU_INPUT_TYPE = 5,
		RADIOS_INPUT_TYPE = 6,
		CHECKBOXES_INPUT_TYPE = 7,
		LIST_INPUT_TYPE = 8;

	protected FormGenerator(
		TagElem formTag,
		InputFieldGenInfo[] inputFields,
		String displayName)
	{
		mFormTag = formTag;
		mInputFields = inputFields;
		mDisplayName = displayName;
	}

	public TagElem getFormTag() { return mFormTag; }

	public InputFieldGenInfo[] getInputFields() { return mInputFields; }

	public String getDisplayName() { return mDisplayName; }

	private TagElem mFormTag;
	private String mDisplayName;
	private InputFieldGenInfo[] mInputFields;

	public static class InputFieldGenInfo {

		/**
		 * valRef must have a field, because its result is dereferenced at once. isMultiple comes
		 * from whether the field's data type is enumerable, and later calls to setInputType leave
		 * it unchanged.
		 */
		public InputFieldGenInfo(ValueReference valRef, int inputType) {
			mValRef = valRef;
			DataType.Field field = valRef.getField();
			mIsMultiple = field.getType().isEnumerable();
			mInputType = inputType;
		}

		public ValueReference getValRef() { return mValRef; }

		public int getInputType() { return mInputType; }
		/**
		 * Stores any int; nothing checks that it is one of the INPUT_TYPE constants.
		 */
		public void setInputType(int input) { mInputType = input; }

		public boolean isMultiple() { return mIsMultiple; }

		private ValueReference mValRef;
		private int mInputType;
		private boolean mIsMultiple;
	}
}
