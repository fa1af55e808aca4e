package com.m7.wide.mldoc;

import com.m7.wide.mldoc.css.CssStyle;
import com.m7.wide.mldoc.elemkit.IncludeElem;
import com.m7.wide.project.artifact.collectors.IArtifactCollectionMgr;
import com.m7.wide.webapp.ValueReference;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * An element of a hierarchically structured document model.
 */
public interface DocumentElement extends Cloneable
{
	////////////////////////////////// Element Types ////////////////////

	/** Root element type */
	static final int ROOT_ELEMENT              = 1;
	/** Synthetic document fragment type */
	static final int DOC_FRAGMENT_ELEMENT      = 2;
	/** Tag type */
	static final int TAG_ELEMENT               = 3;
	/** End tag type */
	static final int END_TAG_ELEMENT           = 4;
	/** Text type */
	static final int TEXT_ELEMENT              = 5;
	/** Whitespace type */
	static final int WHITE_ELEMENT             = 6;
	/** Comments, CDATA, Declarations, PIs */
	static final int COMMENT_ELEMENT           = 7;
	/** Entities -- &xyz; */
	static final int ENTITY_ELEMENT            = 8;
	/** Server script type */
	static final int SERVER_SCRIPT_ELEMENT     = 9;
	/** Expression type */
	static final int EXPRESSION_ELEMENT        = 10;



	////////////////////////////////// Dependency Actions ////////////////////

	/** No action dependency */
	static final int NO_DEPENDENCY_ACTION             = 0;
	/** The file the element is in should be reparsed. */
	static final int REPARSE_DEPENDENCY_ACTION        = 1;
	/** A variable used by the element has changed */
	static final int VAR_CHANGE_DEPENDENCY_ACTION     = 2;
	/** A taglib used by the element has changed */
	static final int TAGLIB_CHANGE_DEPENDENCY_ACTION      = 4;
	/** The views for the element should be re-rendered */
	static final int RERENDER_DEPENDENCY_ACTION       = 8;
	/** The element should be re-validated */
	static final int VALIDATE_DEPENDENCY_ACTION       = 16;


	/**
	 * Get the type of the element.
	 *
	 * @return A DocumentElement element type. These will be one of the constants defined by this
	 *  interface
	 */
	int getType();

	/**
	 * Get the document that owns this element
	 */
	Document getDocument();


	////////////////////////////////// Attribute Values ////////////////////

	/**
	 * Get an attribute value by name.
	 *
	 * @param  name Name of the attribute.
	 * @return An AttributeValue, or null if it can't be found.
	 */
	AttributeValue getAttributeValue( String name );

	/**
	 * Set an attribute value for the specified name
	 *
	 * @param  name Name of the attribute.
	 */
	void setAttributeValue( String name, AttributeValue attrValue );

	/**
	 * Add the given attributes to the current attributes.
	 *
	 * @param attributes Map of AttributeValues to add
	 */
	void setAttributeValues( Map attributes );

	/**
	 * Replace all of the attributes with the attributes in the given map.
	 *
	 * @param newAttributes Map of AttributeValues to replace the current attribute value set.
	 */
	void replaceAttributeValues( Map newAttributes );

	/**
	 * Called once the element has been parsed.
	 */
	void parsed();

	/**
	 * Test whether there are any attributes
	 */
	boolean hasAttributes();

	/**
	 * Get the names for the attributes associated with this element
	 */
	List getAttributeNames();

	/**
	 * Get the attributes for this element.
	 */
	Collection getAttributes();

	/**
	 * Get the attribute values for this element.
	 */
	Map getAttributeValues();

	/**
	 * Get the attribute values that have been explicitly set on this element.
	 */
	Map getElemAttrValues();

	/**
	 * Return the style for the element
	 */
	CssStyle getCssStyle();



	////////////////////////////////// Children ////////////////////

	/**
	 * Returns the number of children for this element.
	 */
	int getChildrenCount();

	/**
	 * Return the child of this element at the specified index.
	 */
	DocumentElement getChild( int index );

	/**
	 * Gets the parent for this element. This may be null if the element does not belong to a
	 * document structure.
	 */
	DocumentElement getParent();



	////////////////////////////////// SET STATIC PARENT //////////////

	/**
	 * Set the element that acts as the css parent of this element.
	 */
	void setProxyCssParent( DocumentElement parent );

	/**
	 * Set the element that is to become the parent of this element.
	 */
	void setFutureParent( DocumentElement future );



	////////////////////////////////// Sibling ////////////////////

	/**
	 * Gets the previous sibling for this element, or null if there isnt one.
	 */
	DocumentElement getPrevSibling();

	/**
	 * Gets the next sibling for this element, or null if there isnt one.
	 */
	DocumentElement getNextSibling();



	////////////////////////////////// Modifications ////////////////////

	/**
	 * Insert a new child before the insertion point.
	 * @param child          The new child elem to insert.
	 * @param insertionPoint The insertion point for the element. This specified element must be
	 * 			 a child of this parent already.
	 */
	void insertChildBefore( DocumentElement child, DocumentElement insertionPoint );

	/**
	 * Append a child to this element.
	 */
	void appendChild( DocumentElement newChild );

	/**
	 * Remove a child element from this element.
	 * @param child child to remove
	 */
	void removeChild( DocumentElement child );


	////////////////////////////////// Content (1 to 1 mapping with model) ////////////////////

	/**
	 * Return the model offset of this element.
	 */
	int getModelOffset();

	/**
	 * Set the model offset of this element.
	 */
	void setModelOffset( int offset );

	/**
	 * Return the model length of this element. This is the amount of the content model that is
	 * represented by this element itself.
	 */
	int getModelLength();

	/**
	 * Return the total model length of this element, including its children.
	 */
	int getTotalModelLength();

	/**
	 * Set the model length of this element.
	 */
	void setModelLength( int length );

	/**
	 * Return the model representation associated with this element.
	 */
	String getText();

	/**
	 * Set the model representation associated with this element.
	 */
	void setText( String val );



	////////////////////////////////// Other ////////////////////

	/**
	 * Return whether this element is implied. Implied elements are those that
	 * might not be present in the document, but the definition of the document
	 * model indicates that this element might or should be present.
	 */
	boolean isImplied();

	/**
	 * Set whether this element is implied or not
	 */
	void setImplied( boolean implied );

	/**
	 * Returns if this element is external
	 */
	boolean isExternal();

	/**
	 * Returns if this element is page included
	 */
	boolean isPageIncluded();

	/**
	 * Set whether this element is external or not, and whether the elem is the result of a page
	 * include.
	 */
	void setExternal( boolean external, boolean pageInclude, IncludeElem includeElem );

	/**
	 * Return if this element is adopted into a document.
	 */
	boolean isAdopted();

	/**
	 * Returns the tag definition for the element, if applicable.
	 */
	TagDefinition getTagDefinition();

	/**
	 * Sets the tag definition for the given element.
	 */
	void setTagDefinition( TagDefinition tagDef );

	/**
	 * Get the prefix associated with this element.
	 */
	String getTagPrefix();

	/**
	 * Set the prefix associated with this element.
	 * @param validPrefix true if it is a valid prefix
	 */
	void setTagPrefix( String prefix, boolean validPrefix );

	/**
	 * Tests whether the tag prefix is valid.
	 */
	boolean isValidPrefix();

	/**
	 * Get the value reference if any associated with this element
	 */
	ValueReference getValueRef();

	/**
	 * Set the value reference that is associated with this element.
	 */
	void setValueRef( ValueReference ref );

	/**
	 * Add the validation messages for the element to the supplied list.
	 *
	 * @param messages The list to add the validation messages for this element to
	 */
	void validate( List messages );

	/**
	 * Add all artifacts required by the component to the supplied artifact collection context
	 */
	void collectArtifacts( IArtifactCollectionMgr artifactContext );

	/**
	 * This is called when the file represented by the specified URL changes.
	 *
	 * @return the dependency constants
	 */
	int fileChanged( URL url );

	/**
	 * This is called when a type changes.
	 *
	 * @return the dependency constants
	 */
	int typeChanged( String type );

	/**
	 * Clone the element and return it.
	 */
	DocumentElement clone( boolean fullClone );

	/**
	 * Object.clone is protected. Redeclaring it here makes it callable through this interface, and
	 * implementing classes must declare it public. clone(boolean) is the variant that returns a
	 * DocumentElement.
	 */
	Object clone();

}
