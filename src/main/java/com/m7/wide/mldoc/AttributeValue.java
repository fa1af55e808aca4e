/*
 * Holds an attribute value that always has text and may also be bound to a DocumentElement; the
 * kind records whether it is a constant, an element, or unknown text still to be parsed. Binding
 * an element writes the stored text into it, so the two start out equal.
 */
package com.m7.wide.mldoc;

import com.m7.util.ObjectUtil;

/**
 * An object to be stored as a value of an element attribute.
 */
public class AttributeValue implements Cloneable {
  private byte mKind;
  private String mText;
  private DocumentElement mElem;

  public static final byte UNKNOWN = 0;
  public static final byte CONSTANT = 1;
  public static final byte DOC_ELEMENT = 2;

  /**
   * Constructs an attribute value.
   * @param value the text representation of the attribute value.
   * @param parse <code>true</code> if the text can be parsed to be an
   * object of DocumentElement.
   */
  public AttributeValue(String value, boolean parse) {
    assert value != null;
    // With assertions off, null becomes an empty string.
    if (value == null) {
      value = "";
    }
    mKind = parse ? UNKNOWN : CONSTANT;
    mText = value;
  }

  /**
   * Constructs an attribute value which is a constant text.
   */
  public AttributeValue(String value) {
    this(value, false);
  }

  /**
   * Constructs an attribute value which is a DocumentElement object.
   */
  public AttributeValue(DocumentElement elem) {
    assert elem != null;

    // The text is taken from the element first because set writes mText back into it.
    mText = elem.getText();
    assert mText != null;
    set(elem);
  }

  /**
   * Returns the kind of this attribute value.
   */
  public int getKind() {
    return mKind;
  }

  /**
   * Returns the text representation of this attribute value.
   */
  public String getString() {
    return mText;
  }

  /**
   * If this attribute value is of DocumentElement kind,
   * returns the associated element; otherwise, returns <code>null</code>.
   */
  public DocumentElement getDocElement() {
    return mElem;
  }

  /**
   * Changes this value to a constant string.
   */
  public void set(String value) {
    mKind = CONSTANT;
    mText = value;
    mElem = null;
  }

  /**
   * Changes this value to be a DocumentElement object.
   */
  public void set(DocumentElement elem) {
    assert elem != null && ! elem.isAdopted() && mText != null;
    elem.setText(mText);
    mKind = DOC_ELEMENT;
    mElem = elem;
  }

  /**
   * Sets this value to be unknown.
   */
  public void setUnkown() {
    // The text is kept; only the kind and the element are cleared.
    mKind = UNKNOWN;
    mElem = null;
  }

  /**
   * Values compare by text unless both kinds are known and differ; UNKNOWN matches either kind, so
   * UNKNOWN "a" equals CONSTANT "a" but CONSTANT "a" does not equal DOC_ELEMENT "a".
   */
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }

    AttributeValue otherValue = (AttributeValue) obj;
    if (mKind != UNKNOWN && otherValue.mKind != UNKNOWN &&
        mKind != otherValue.mKind) {
      return false;
    }

    return ObjectUtil.equalObjects(mText, otherValue.mText);
  }

  public String toString() {
    return mText;
  }

  /**
   * Object.clone copies fields, so the clone shares the same DocumentElement.
   */
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException cnse) {
      // This shouldn't happen, since we are Cloneable
      return null;
    }
  }

}
