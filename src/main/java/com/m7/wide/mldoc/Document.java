package com.m7.wide.mldoc;

import com.m7.wide.mldoc.assist.DocumentScriptingHandler;
import com.m7.wide.mldoc.css.DocumentStyle;
import com.m7.wide.mldoc.css.StyleSheet;
import com.m7.wide.mldoc.elemkit.ExpressionElem;
import com.m7.wide.mldoc.elemkit.ResourceBaseNameElem;
import com.m7.wide.mldoc.intltext.IntlTextHandler;
import com.m7.wide.mldoc.parser.Generator;
import com.m7.wide.mldoc.parser.Parser;
import com.m7.wide.webapp.CompoundLocalizer;
import com.m7.wide.webapp.WebApp;

import java.net.URL;
import java.util.List;
import java.util.Locale;

import javax.swing.event.UndoableEditListener;

/**
 * A markup document represented in a hierarchical element structure. The structure holds the
 * textual model data of the underlying document as well as its structural attributes. Tag
 * elements of the document hold attribute values and references to their tag definitions.
 */
public interface Document {
	/**
	 * The property name of the locale
	 */
    public static final String LOCALE_PROPERTY = "locale";


	/**
	 * Get the root element of the document.
	 */
	RootElem getRootElement();

    /**
     * Get the application content root tag. If not found, null
     */
    TagElem getContentRootTag();

	/**
	 * Set and load the text in the document from the specified url.
	 *
	 * @param url   the url for the data
	 */
	void setText( URL url );

	/**
	 * Set the text of this document.
	 */
	void setText( String text );

	/**
	 * Reparse the text in the document.
	 */
	void reparse();

	/**
	 * Get the character content facility for this document
	 */
	CharacterContent getText();

	/**
	 * Fetches a portion of the content.
	 *
	 * @param offset The number of characters to skip before copying.
	 * @param length The number of characters to copy.
	 * @return a string containing the content of size <code>length</code>
	 */
	String getText( int offset, int length );

	/**
	 * Get the document length
	 */
	int getLength();

	/**
	 * Set the include context for the document
	 */
	public void setIncludeContext( IncludeContext context );

	/**
	 * Get the modification count for the document.
	 */
	int getModifCount();

	/**
	 * Get a list of the external ranges in the document.
	 */
	List<ExternalRangeInfo> getExternalRanges();

	/**
	 * Get the content properties for the document
	 */
	DocContentProperties getContentProperties();

	/**
	 * Set an attachment on the document
	 */
	void setAttachment( String key, Object value );

	/**
	 * Get the specified attachment in a document.
	 */
	Object getAttachment( String key );

	/**
	 * Get the web app for this document
	 */
	WebApp getWebApp();

	/////////////////////// LISTENER SUPPORT //////////////////////////////////////

	/**
	 * Adds a document listener for notification of any changes.
	 *
	 * @param listener the listener
	 */
	void addDocumentListener( DocumentListener listener );

	/**
	 * Removes a document listener
	 *
	 * @param listener the listener
	 */
	void removeDocumentListener( DocumentListener listener );

	/**
	 * Gets all the document listeners
	 *
	 * @return return the document listeners
	 */
	DocumentListener[] getDocumentListeners();

	/**
	 * Adds an UndoableEdit listener for notification of any changes.
	 *
	 * @param listener the listener
	 */
	void addUndoableEditListener( UndoableEditListener listener );

	/**
	 * Removes an undoable edit listener.
	 *
	 * @param listener the listener
	 */
	void removeUndoableEditListener( UndoableEditListener listener );

	/**
	 * Gets all the UndoableEdit listeners
	 *
	 * @return Array of UndoableEdit listeners
	 */
	UndoableEditListener[] getUndoableEditListeners();

	/**
	 * Get the underlying document undoer
	 */
	DocumentUndoer getUndoer();

	/**
	 * Get the document modifier for the document
	 */
	DocumentModifier getModifier();

	/**
	 * Get the meta data for the document
	 */
	DocumentMetaData getMetaData();

	/**
	 * Return the URL describing the document.
	 *
	 * @return Get the URL, or null if one has not been set
	 */
	URL getDocumentUrl();

	/**
	 * Set the URL associated with the document.
	 *
	 * @param docUrl the url of the doc
	 */
	void setDocumentUrl( URL docUrl );

	/**
	 * Return the base URL of the document.
	 * @return the base URL for the document
	 */
	URL getBaseUrl();

	/**
	 * Set the base URL associated with the document.
	 *
	 * @param baseUrl the base url of the document
	 */
	void setBaseUrl( URL baseUrl );

	/**
	 * Get the char set name of the document.
	 */
	String getCharsetName();

	/**
	 * Set the current char set to use for the document.
	 */
	void setCharsetName( String charset );



	/**
	 * Get an element iterator for this document.
	 *
	 * @param range  the range for the iteration.
	 * @param type   the type of elements to acquire.
	 * @param filter the element filter, may be null
	 * @return The element iterator
	 */
	ElementIterator getElementIterator( Range range, int type, ElementFilter filter );


	//
	// Tag Lib Binding Support
	//

	/**
	 * Add a taglib binding to the document
	 */
	void addTagLibBinding( TagLibBinding binding );

	/**
	 * Get the taglib bindings for the document
	 *
	 * @return List of TagLibBinding
	 */
	List<TagLibBinding> getTagLibBindings();



	//
	// Import support
	//

	/**
	 * Add imported type names to the document
	 */
	void addImportedTypeNames( List<String> importTypes );

	/**
	 * Return the type names imported by this document
	 */
	List getImportedTypeNames();



	//
	// External Vars
	//

	/**
	 * Get the external vars associated with this document
	 */
	List getExternalVars();

	/**
	 * External variables have changed. They can be retrieved using
	 * <code>getExternalVars()</code>
	 */
	void externalVarsChanged();



	//////////////////////////////// FACTORY ELEMENT CREATION METHODS //////////////////////////////////


	/**
	 * Create a tag element for the given tag with the given tag lib url.
	 *
	 * @param tag UID or class type of the tag
	 * @param tagLibUrl taglib url of the tag
	 *
	 * @return a new tag element
	 */
	TagElem createTagElement( String tag, String tagLibUrl );

	/**
	 * Create a DocumentElement element of the specified type with the given taglib prefix and
	 * tag name.
	 *
	 * @param type the type of the element as defined in the DocumentElement type constants
	 * @param taglibPrefix the taglib prefix of the tag, may be null
	 * @param tagName the tag name associated with the element
	 *
	 * @return a new DocumentElement element
	 */
	DocumentElement createTagElement( int type, String taglibPrefix, String tagName );

	/**
	 * Like the other factory methods, this returns an element owned by this document with no
	 * parent until it is appended or inserted.
	 */
	ExpressionElem createExprElement();

	/**
	 * Create a DocumentElement element of the specified type associated with this document.
	 *
	 * @param type the type of the element as defined in the DocumentElement type constants
	 *
	 * @return a new DocumentElement element
	 */
	DocumentElement createElement( int type );



	//
	// Parser / Generator Support
	//
	Parser getParser();

	/**
	 * Callers run the generator on elements before reading their model lengths, so the lengths
	 * match the current content. DocFragmentElem relies on this for its marker ranges.
	 */
	Generator getGenerator();



	//////////////////////////////// STYLE SHEET SUPPORT ///////////////////////////////

	/**
	 * Add a style sheet to the document.
	 */
	void addStyleSheet( StyleSheet styleSheet );

	/**
	 * Remove the specified style sheet from the document
	 */
	void removeStyleSheet( StyleSheet styleSheet );

	/**
	 * Get the style sheets for the document
	 */
	List<StyleSheet> getStyleSheets();

	/**
	 * Get the style context for the document
	 */
	DocumentStyle getDocumentStyle();



	//////////////////////////////// RESOURCE SUPPORT ///////////////////////////////

	/**
	 * Get the compound localizer for the document.
	 */
	CompoundLocalizer getCompoundLocalizer();

	/**
	 * The locale used for resource lookups, paired with setResourceLocale.
	 */
	Locale getResourceLocale();
	void setResourceLocale( Locale locale );
	/**
	 * Paired with setResourceBaseNameElem, which replaces the element.
	 */
	ResourceBaseNameElem getResourceBaseNameElem();
	void setResourceBaseNameElem( ResourceBaseNameElem resElem );



	//////////////////////////////// INTL TEXT SUPPORT //////////////////////////////

	IntlTextHandler getIntlTextHandler();



	//////////////////////////////// VALIDATION SUPPORT /////////////////////////////

	/**
	 * Returns a list of the validation messages.
	 */
	List validate();



	//////////////////////////////// BINDER SUPPORT ///////////////////////////////

	/**
	 * Return all of the binders.
	 */
	DocumentBinder[] getBinders();



	//////////////////////////////// SERVER SCRIPT SUPPORT ////////////////////////////

	/**
	 * Get all of the server scripting handlers for this document
	 */
	DocumentScriptingHandler[] getScriptingHandlers();



	//////////////////////////////// UI SUPPORT ///////////////////////////////////

	/**
	 * Set whether the document is read only
	 */
	void setReadOnly( boolean isReadOnly );

	/**
	 * Return whether the document is read only.
	 */
	boolean isReadOnly();

	/**
	 * Set whether the document is in editing mode
	 */
	void setEditingMode( boolean isRunTimeMode );

	/**
	 * Return whether the document is in editing mode
	 */
	boolean isEditingMode();
}
