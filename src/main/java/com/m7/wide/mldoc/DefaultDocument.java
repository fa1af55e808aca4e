/*
 * Holds one markup document's source text and the element tree parsed from it, and serves as the
 * factory for its elements, parsers and plugin-supplied helpers. Loading goes setText(URL), which
 * reads bytes and picks a charset, then setText(String), then a private setText that calls
 * preSetText to reset per-text state (tag library bindings, style sheets, properties, caches,
 * inherited include-context settings), parses, builds a new RootElem and fires a root-changed
 * event. Later edits go through replaceSourceCode, brutalReplace or reparse, and listeners are
 * notified through the fire methods. Parser, attribute-value and element-factory classes are
 * chosen by name from the metadata, with defaults when none is named. Element factories, binders
 * and scripting handlers are cached in static maps keyed by document type and shared by every
 * instance.
 */
package com.m7.wide.mldoc;

import com.m7.core.PluginAwareClassFinder;
import com.m7.util.FileUtil;
import com.m7.util.ObjectUtil;
import com.m7.util.UrlReader;
import com.m7.util.UrlUtil;
import com.m7.wide.ConfigException;
import com.m7.wide.CoreResourceUtil;
import com.m7.wide.FileMessage;
import com.m7.wide.LogMgr;
import com.m7.wide.license.LicenseMgr;
import com.m7.wide.mldoc.assist.DocumentScriptingHandler;
import com.m7.wide.mldoc.css.CssException;
import com.m7.wide.mldoc.css.DocumentStyle;
import com.m7.wide.mldoc.css.StyleSheet;
import com.m7.wide.mldoc.css.internal.DocumentStyleImpl;
import com.m7.wide.mldoc.elemkit.ExpressionElem;
import com.m7.wide.mldoc.elemkit.ResourceBaseNameElem;
import com.m7.wide.mldoc.elemkit.ServerScriptElem;
import com.m7.wide.mldoc.html.HtmlParserEventHandler;
import com.m7.wide.mldoc.internal.DefaultElementIterator;
import com.m7.wide.mldoc.internal.ValidationHandler;
import com.m7.wide.mldoc.intltext.IntlTextHandler;
import com.m7.wide.mldoc.parser.AttrValueGenerator;
import com.m7.wide.mldoc.parser.AttrValueParser;
import com.m7.wide.mldoc.parser.DefaultAttrValueGenerator;
import com.m7.wide.mldoc.parser.DefaultAttrValueParser;
import com.m7.wide.mldoc.parser.DefaultGenerator;
import com.m7.wide.mldoc.parser.DefaultParser;
import com.m7.wide.mldoc.parser.Generator;
import com.m7.wide.mldoc.parser.Parser;
import com.m7.wide.mldoc.parser.ParserEventHandler;
import com.m7.wide.mldoc.resources.ResourceKeys;
import com.m7.wide.webapp.CompoundLocalizer;
import com.m7.wide.webapp.ExternalVariable;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppPlugin;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoableEdit;

/**
 * Default implementation of the <code>Document</code> interface.
 */
public class DefaultDocument implements Document
{
	/**
	 * Creates a new <code>DefaultDocument</code>.
	 * @param	metadata	the meta-data information of the document  
	 * @param	webapp		the associated web application
	 */
	public DefaultDocument(DocumentMetaData metadata, WebApp webapp)
	{
		// Field initializers run before this body, so the binding list and style already exist
		// when the implicit tag libraries are added below; preSetText adds them again for every
		// new text because it replaces the binding list.
		mMetaData = metadata;
		mWebApp = webapp;

		// add the implicit tag libraries
		addImplicitTagLibs();
	}

	/**
	 * Resets all state derived from the previous text; it must run before parsing, because
	 * bindings and style sheets gathered here and during the parse describe only the new text.
	 */
	protected void preSetText()
	{
		// The first load, when no text exists yet, does not count as a modification.
		if (mSourceCode != null)
			++mModCount;
			
		// A fresh list drops the bindings declared by the previous text; getTagLibBindings returns
		// this live list.
		mTagLibBindings = new ArrayList<TagLibBinding>();

		// Replacing the style discards every sheet added for the previous text, including sheets
		// pulled in by tag libraries.
		mDocumentStyle = new DocumentStyleImpl();

		mContentProperties.clear();
		if (mIncludeContext != null)
		{
			// A child document resolves relative references against its parent's base URL.
			setBaseUrl(mIncludeContext.getBaseUrl());

			// child documents inherit the tag libraries of their parent
			List<TagLibBinding> tlbs = mIncludeContext.getTagLibBindings();
			int count = tlbs.size();
			for (int i = 0; i < count; i++)
				addTagLibBinding(tlbs.get(i));

			// child documents inherit the style sheets of their parent
			List<StyleSheet> sss = mIncludeContext.getStyleSheets();
			count = sss.size();
			for (int i = 0; i < count; i++)
				addStyleSheet(sss.get(i));
		}

		// Until the parse finishes, getText returns null and getLength returns 0; the unknown-tag
		// cache is also emptied, so new definitions are made for the new text.
		mSourceCode = null;
		mUnknownTags = null;

		// add the implicit CSS stylesheets
		addImplicitCss();
		
		// add the implicit tag libraries
		addImplicitTagLibs();
		
		mImportedTypeNames = null;
		
		mExternalRanges = null;

		mRsrcBaseNameElem = null;
	}
	
	/**
	 * Overridable hook; it is also called from the constructor, so an override runs before a
	 * subclass's own field initializers.
	 */
	protected List<URL> computeImplicitTagLibUrls()
	{
		return mMetaData.getImplicitTagLibUrls();
	}

	/**
	 * getParser calls this for each parser it builds, so every parse gets a new handler.
	 */
	protected ParserEventHandler createParserEventHandler()
	{
		return new HtmlParserEventHandler();
	}
	
	/**
	 * Used by setText(URL) and reparse to detect the charset from raw bytes.
	 */
	protected CharsetFinder getCharsetFinder(byte[] docBytes)
	{
		return new CharsetFinder(docBytes, this);
	}

	/**
	 * Called lazily by getModifier on first use.
	 */
	protected DocumentModifier createModifier()
	{
		return new DefaultDocModifier(this);
	}

	/**
	 * The cast needs createModifier to return a DefaultDocModifier or a subclass; otherwise a
	 * ClassCastException is thrown.
	 */
	protected void elementAttributesModified(DocumentElement elem, Map oldAttributes, String newTagText)
	{
		((DefaultDocModifier)getModifier()).elementAttributesModified(elem, oldAttributes, newTagText); 
	}

	/**
	 * Splices text into the source and keeps the external ranges aligned; the element tree is not
	 * rebuilt here. Example: replacing offset 10, length 4 with "abcdef" gives delta 2, so a range
	 * starting at 20 moves to 22, and one lying inside 10..14 is dropped.
	 */
	public synchronized void replaceSourceCode(Range range, String text)
	{
		++mModCount;

		mSourceCode.replace(range.mOffset, range.mLength, text);
		
		if (mExternalRanges != null)
		{
			// A null replacement counts as a deletion, so delta is just minus the replaced length.
			int delta = ((text != null) ? text.length() : 0) - range.mLength;
			int maxIndex = mExternalRanges.size() - 1;
			// Walking backwards lets remove(i) run without skipping the entry that follows it.
			for (int i = maxIndex; i >= 0; i--)
			{
				ExternalRangeInfo eri = mExternalRanges.get(i);
				Range xRange = eri.getRange();
				if (range.contains(xRange))
				{
					mExternalRanges.remove(i);
				}
				else
				{
					// Ranges not fully inside the edit must lie wholly outside it; partial overlap
					// is checked only when assertions are on.
					assert !range.intersects(eri.mExternalRange);
					
					int endRange = range.mOffset + range.mLength;
					// Only ranges starting at or after the end of the edit shift; the owner
					// element range and the external range are tested separately because they can
					// lie on different sides of the edit.
					if (endRange <= eri.mOwnerElemRange.mOffset)
						eri.mOwnerElemRange.mOffset += delta;
					
					if (endRange <= eri.mExternalRange.mOffset)
						eri.mExternalRange.mOffset += delta;
				}
			}
			
			// An empty list goes back to null, so callers of getExternalRanges see null for none.
			if (mExternalRanges.isEmpty())
				mExternalRanges = null;
		}
	}

	/**
	 * Created on first use; if the named class fails to load or instantiate, the stack trace is
	 * printed, null is returned and the next call tries again.
	 */
	public AttrValueParser getAttrValueParser()
	{
		if (mAttrValueParser == null)
		{
			String className = mMetaData.getAttrValueParserClassName();
			if (className == null)
			{
				mAttrValueParser = new DefaultAttrValueParser();
			}
			else
			{
				try
				{
					Class c = PluginAwareClassFinder.getClass(className, mMetaData.getOwnerPlugin());
					mAttrValueParser = (AttrValueParser)c.newInstance();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}

		return mAttrValueParser;
	}

	/**
	 * Same lazy creation and null-on-failure behaviour as getAttrValueParser.
	 */
	public AttrValueGenerator getAttrValueGenerator()
	{
		if (mAttrValueGenerator == null)
		{
			String className = mMetaData.getAttrValueGeneratorClassName();
			if (className == null)
			{
				mAttrValueGenerator = new DefaultAttrValueGenerator();
			}
			else
			{
				try
				{
					Class c = PluginAwareClassFinder.getClass(className, mMetaData.getOwnerPlugin());
					mAttrValueGenerator = (AttrValueGenerator)c.newInstance();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}

		return mAttrValueGenerator;
	}

	/**
	 * Not cached: each call asks every plugin in order and skips those that return null.
	 */
	public DocumentValidator[] getValidators()
	{
		String docType = mMetaData.getDocumentType();
		List<DocumentValidator> list = new ArrayList<DocumentValidator>();
		
		WebAppPlugin[] plugins = mWebApp.getPlugins();
		for (int i = 0, count = plugins.length; i < count; i++)
		{
			WebAppPlugin plugin = plugins[i];
			DocumentValidator validator = plugin.getDocValidator(docType);
			if (validator != null)
				list.add(validator);
		}
		
		DocumentValidator[] validators = list.toArray(new DocumentValidator[list.size()]);
		return validators;
	}

	/**
	 * Hook called by validate once the validation property allows it.
	 */
	protected List<FileMessage> doValidate()
	{
		return new ValidationHandler(this).validate();
	}

	/**
	 * Element caches are invalidated before listeners run, but only for POST_REPLACE_ELEMENTS, so
	 * listeners read fresh element data.
	 */
	protected void fireReplaceEvent(ReplaceEvent event)
	{
		if (event.getType() == ReplaceEvent.POST_REPLACE_ELEMENTS)
			invalidateElemCache();
	
		for (int i = 0, count = mListeners.size(); i < count; i++)
		{
			DocumentListener listener = mListeners.get(i);
			listener.documentReplace(event);
		}
	}

	/**
	 * Every element's cache is invalidated, not only that of the modified element.
	 */
	protected void fireElementModifiedEvent(DocumentElement elem, Map oldAttributes, String oldTagText)
	{
		// elements modified
		invalidateElemCache();
		
		for (int i = 0, count = mListeners.size(); i < count; i++)
		{
			DocumentListener listener = mListeners.get(i);
			listener.elementAttributesModified(elem, oldAttributes, oldTagText);
		}
	}
	
	private void fireRootChangedEvent(RootChangedEvent event)
	{
		for (int i = 0, count = mListeners.size(); i < count; i++)
		{
			DocumentListener listener = mListeners.get(i);
			listener.documentRootChanged(event);
		}		
	}

	/**
	 * Each event names this document as its source.
	 */
	protected void fireUndoableEditEvent(UndoableEdit ue)
	{
		UndoableEditEvent event = new UndoableEditEvent(this, ue);
		for (int i = 0, count = mUndoableEditListeners.size(); i < count; i++)
		{
			UndoableEditListener listener = mUndoableEditListeners.get(i);
			listener.undoableEditHappened(event);
		}	
	}

	private void firePropertyChangedEvent(String property)
	{
		for (int i = 0, count = mListeners.size(); i < count; i++)
		{
			DocumentListener listener = mListeners.get(i);
			listener.documentPropertyChanged(property);
		}	
	}	
	
	/**
	 * Walks every element across the whole source, including variable references; each one must be
	 * a DefaultElem or the cast fails. The borrowed range is returned to the pool at the end.
	 */
	public void invalidateElemCache()
	{
		Range range = RangePool.borrow(0, getLength());
		ElementIterator iter = getElementIterator(range, ElementIterator.SHOW_VAR_REFS, null);
		while (iter.hasNext())
		{
			DocumentElement elem = iter.nextElement();
			((DefaultElem)elem).invalidateCache(true);
		}
		
		RangePool.free(range);
	}

	public boolean isParsing()
	{
		return mIsParsing;
	}

	/**
	 * Converts the document range to a source range, splices the fragment text into a copy of the
	 * full source, then re-parses everything; the event carries the replaced range and text so
	 * listeners can tell what changed.
	 */
	public void brutalReplace(Range range, DocFragmentElem fragment)
	{
		Range srcRange = new Range();
		DocumentUtil.docToSourceRange(this, range, srcRange);
		
		CharacterContent cc = DocumentUtil.getDocSourceText(this);
		String fragmentText = fragment.getFragmentText().toString();
		cc.replace(srcRange.mOffset, srcRange.mLength, fragmentText);
		
		RootChangedEvent event = new RootChangedEvent(this, true);
		event.setReplaceSourceRange(srcRange);
		event.setReplaceSourceText(fragmentText);
		
		setText(cc.toString(), event);
	}

	/**
	 * A plain-text document gets an implied body holding one element that spans the whole length.
	 */
	private void createPlainTextRootElem(int length)
	{
		// create the implicit 'body' tag and the text element that go with the root element
		DocumentElement bodyElem = createTagElement(3, null, TEXT_DOC_BODY_TAG);
		bodyElem.setImplied(true);

		DocumentElement textElem = createElement(5);
		textElem.setModelLength(length);
		bodyElem.appendChild(textElem);

		mRootElement = new RootElem(this);
		mRootElement.appendChild(bodyElem);
	}

	/**
	 * Definitions for tags no library defines are cached under "prefix:name", or the bare name
	 * when unprefixed, so "c:foo" and "foo" get separate definitions, and all elements with one
	 * key share a definition until preSetText clears the cache.
	 */
	private TagDefinition getUnknownTag(String prefix, String tagName)
	{
		if (mUnknownTags == null)
			mUnknownTags = new HashMap<String,TagDefinition>();

		String key = (prefix != null)	? prefix + ":" + tagName : tagName;  

		TagDefinition elemTag = mUnknownTags.get(key);
		if (elemTag == null)
		{
			elemTag = new TagDefinition(tagName);

			// prefixed tags and XML tags must be closed
			if ((prefix != null) || ! getMetaData().isHtml())
				elemTag.setEmpty(false);
				
			mUnknownTags.put(key, elemTag);
		}

		return elemTag;
	}

	/**
	 * Adds the implicit tag libraries to the document.
	 */
	private void addImplicitTagLibs()
	{
		List<URL> list;
		// Each library is loaded on its own: a ConfigException is logged and the loop goes on to
		// the next URL. The bindings have a null prefix and are marked implicit.
		list = computeImplicitTagLibUrls();
		
		for (int i = 0, n = list.size(); i < n; i++)
		{
			URL taglibUrl = list.get(i);
			try
			{
				TagLibrary tl = TagLibrary.getTagLibrary(taglibUrl, this);
				TagLibBinding binding = new TagLibBinding(tl, null);
				binding.setImplicit();
				
				addTagLibBinding(binding);
			}
			catch (ConfigException ex)
			{
				LogMgr.getUnhandledExceptionLogger().error("DefaultDocument.addImplicitTagLibs", ex);
			}
		}
	}

	/**
	 * Adds the implicit CSS stylesheet to the document.
	 */
	private void addImplicitCss()
	{
		// Metadata with no implicit CSS URL adds no sheet; a parse failure is logged and ignored.
		URL url = mMetaData.getImplicitCssUrl();
		if (url == null)
			return;

		try
		{
			StyleSheet ss = StyleSheet.getStyleSheet(url);
			addStyleSheet(ss);
		}
		catch (CssException ex)
		{
			LogMgr.getUnhandledExceptionLogger().error("DefaultDocument.addImplicitCss", ex);
		}
	}
	
	/**
	 * The factory is cached per document type in a static map shared by all documents. If
	 * instantiation fails, null is returned and nothing is cached, so the caller falls back to a
	 * plain TagElem and the next call tries again.
	 */
	private TagElem createTagElement(TagLibrary taglib, TagDefinition td)
	{
		String docType = mMetaData.getDocumentType();
		ElementFactory elemFactory = mElemFactoryMap.get(docType);
		if (elemFactory == null)
		{
			String factoryClassName = mMetaData.getElemFactoryClassName();
			if (factoryClassName != null)
			{
				try
				{
					elemFactory = (ElementFactory)
						PluginAwareClassFinder.getClass(factoryClassName, mMetaData.getOwnerPlugin()).newInstance();
				}
				catch (Exception ex)
				{
					LogMgr.getUnhandledExceptionLogger().error("DefaultDocument.createTagElement", ex);
					return null;
				}
			}
			else
			{
				elemFactory = new DefaultElemFactory();
			}
			mElemFactoryMap.put(docType, elemFactory);
		}
		
		return elemFactory.createTagElem(this, taglib, td);
	}

	/**
	 * Convenience method that returns the actual DocumentStyleImpl.
	 */
	private DocumentStyleImpl getDocumentStyleImpl()
	{
		// The cast holds as long as getDocumentStyle returns the DocumentStyleImpl field.
		return (DocumentStyleImpl)getDocumentStyle();
	}

	/**
	 * Parsing and root replacement happen under the document lock; listeners are notified only
	 * after it is released.
	 */
	private void setText(String sourceCode, RootChangedEvent event)
	{
		synchronized (this)
		{
			preSetText();

			// A null parser, from plain-text metadata or a failed getParser, sends the text down
			// the plain-text branch.
			Parser parser = mMetaData.isPlainText() ? null : getParser();
			if (parser != null)
			{
				mIsParsing = true;
				
				parser.parse(sourceCode, false);
	
				ParserEventHandler handler = parser.getEventHandler();
				// The stored source is taken from the event handler, not from the sourceCode
				// argument.
				mSourceCode = new CharacterContent(handler.getSourceCode());
				
				mExternalRanges = handler.getExternalRanges();

				DocFragmentElem parserRootElem = handler.getRootElement();
				mRootElement = new RootElem(this);
				// The parser's top-level children are moved under a new RootElem owned by this
				// document.
				for (int i = 0, count = parserRootElem.getChildrenCount(); i < count; i++)
					mRootElement.appendChild(parserRootElem.getChild(i));
					
				mIsParsing = false;
			}
			else
			{
				mSourceCode = new CharacterContent(sourceCode);
				createPlainTextRootElem(sourceCode.length());
			}
		}
		
		fireRootChangedEvent(event);
	}

	public synchronized RootElem getRootElement()
	{
		return mRootElement;
	}

	/**
	 * Returns the first top-level tag element, or null when the root has none, for example in a
	 * document made only of text.
	 */
	public TagElem getContentRootTag()
	{
		DocumentElement rootElem = getRootElement();
		for (int i = 0, childCount = rootElem.getChildrenCount(); i < childCount; i++)
		{
			DocumentElement elem = rootElem.getChild(i);
			if (elem.getType() == DocumentElement.TAG_ELEMENT)
				return (TagElem)elem;
		}
		
		return null;
	}

	/**
	 * setDocumentUrl runs first, so the read-only flag follows the new URL. A local file is read
	 * as bytes and its charset detected; other URLs are read as text and the charset cleared. An
	 * IOException leaves the document with empty text instead of no tree.
	 */
	public void setText(URL url)
	{
		try
		{
			setDocumentUrl(url);

			String sourceCode;

			File file = UrlUtil.getUrlFile(url);
			if (file != null)
			{
				byte[] ba = FileUtil.readFile(file);
				String charsetName = getCharsetFinder(ba).findCharsetName();
	
				// check if the charset was found; if not, inherit the charset from
				// the parent document, if this is a child document (include child)
				if ((charsetName == null) && (mIncludeContext != null))
					charsetName = mIncludeContext.getCharsetName();
				// The name is stored before decoding, so an unsupported charset stays recorded
				// although the bytes fall back to the platform default.
				setCharsetName(charsetName);
	
				if (charsetName == null)
				{
					sourceCode = new String(ba);
				}
				else
				{
					try
					{
						sourceCode = new String(ba, charsetName);
					}
					catch (UnsupportedEncodingException eex)
					{
						LogMgr.getInfoLogger().error("charset not found: '" + charsetName + "'");
						sourceCode = new String(ba);
					}
				}
			}
			else
			{
				UrlReader reader = new UrlReader(url);
				sourceCode = reader.readTextContent();
				
				setCharsetName(null);
			}

			setText(sourceCode);
		}
		catch (IOException ex)
		{
			LogMgr.getUnhandledExceptionLogger().error("DefaultDocument.setText", ex);
			setText("");
		}
	}

	/**
	 * Passes true to the event; reparse passes false for the same kind of event.
	 */
	public void setText(String sourceCode)
	{
		setText(sourceCode, new RootChangedEvent(this, true));
	}

	/**
	 * Encodes the current text with the current charset, detects the charset again from those
	 * bytes (falling back to the parent's), then parses the unchanged text anew.
	 */
	public void reparse()
	{
		CharacterContent cc = DocumentUtil.getDocSourceText(this);
		
		byte[] docBytes = null;
		String charsetName = getCharsetName();
		if (charsetName == null)
		{
			docBytes = cc.toString().getBytes();
		}
		else
		{
			try
			{
				docBytes = cc.toString().getBytes(charsetName);
			}
			catch (UnsupportedEncodingException ex)
			{
				LogMgr.getInfoLogger().error("charset not found: '" + charsetName + "'");
				docBytes = cc.toString().getBytes();
			}
		}
		
		String newCharsetName = getCharsetFinder(docBytes).findCharsetName();
		if ((newCharsetName == null) && (mIncludeContext != null))
			newCharsetName = mIncludeContext.getCharsetName();
		setCharsetName(newCharsetName);
		
		setText(cc.toString(), new RootChangedEvent(this, false));
	}
	
	// ===== content retrieval

	public int getLength()
	{
		// Gives 0 before any text is set and while a parse is in progress.
		CharacterContent sourceCode = getText();
		return (sourceCode != null) ? sourceCode.length() : 0; 
	}

	public synchronized CharacterContent getText()
	{
		return mSourceCode;
	}

	/**
	 * Out-of-range requests trip the assertion when assertions are enabled; otherwise they return
	 * "". For a 10-character source, getText(8, 5) returns "".
	 */
	public String getText(int offset, int length)
	{
		assert offset >= 0 && length + offset <= getLength();
		
		if ((offset < 0) || (length + offset > getLength()))
			return "";

		CharacterContent sourceCode = getText();
		return (sourceCode != null) ? sourceCode.getString(offset, length) : "";
	}

	// ===== modification count
	
	public void setIncludeContext(IncludeContext ic)
	{
		mIncludeContext = ic;
	}

	/**
	 * Counts source replacements and every text reset after the first load.
	 */
	public int getModifCount()
	{
		return mModCount;
	}

	/**
	 * May be null when there are none; the list returned is the live one.
	 */
	public synchronized List<ExternalRangeInfo> getExternalRanges()
	{
		return mExternalRanges;
	}

	// ===== document properties (contextual document properties)
	
	public DocContentProperties getContentProperties()
	{
		return mContentProperties;
	}
	
	/**
	 * Returns null both for an absent key and before any attachment is set.
	 */
	public Object getAttachment(String key)
	{
		if (mAttachements == null)
			return null;
		else
			return mAttachements.get(key);
	}
	
	public void setAttachment(String key, Object object)
	{
		if (mAttachements == null)
			mAttachements = new HashMap<String,Object>();
		
		mAttachements.put(key, object);
	}
	
	// ===== document meta-information 

	public DocumentMetaData getMetaData()
	{
		return mMetaData;
	}

	public URL getDocumentUrl()
	{
		return mDocumentUrl;
	}

	/**
	 * A non-file URL or a file that cannot be written makes the document read-only; setReadOnly
	 * can override this until the next call.
	 */
	public void setDocumentUrl(URL url)
	{
		mDocumentUrl = url;
		
		File file = UrlUtil.getUrlFile(url);
		mIsReadOnly = (file == null) || ! file.canWrite();
	}

	public URL getBaseUrl()
	{
		// Falls back to the document URL when no base URL was set.
		return (mBaseUrl != null) ? mBaseUrl : mDocumentUrl;
	}

	public void setBaseUrl(URL url)
	{
		mBaseUrl = url;
	}

	/**
	 * @return the charset associated with this document; <code>null</code> if the charset was not
	 *			determined or explicitly set
	 */
	public String getCharsetName()
	{
		return mCharsetName;
	}
	
	/**
	 * Setting the current value again, including null over null, is ignored, so the
	 * internationalized text handler hears only real changes and only once it exists.
	 */
	public void setCharsetName(String name)
	{
		if (ObjectUtil.equalObjects(name, mCharsetName))
			return;
			
		mCharsetName = name;
		if (mIntlTextHandler != null)
			mIntlTextHandler.charsetChanged();
	}

	// ===== element iteration

	public ElementIterator getElementIterator(Range range, int whatToShow, ElementFilter filter)
	{
		return new DefaultElementIterator(this, range, whatToShow, filter);
	}

	// ===== tag libraries information

	public void addTagLibBinding(TagLibBinding tlb)
	{
		// A binding already in the list (by equals) is ignored. Otherwise every binding whose
		// prefix matches is replaced, since the loop does not stop at the first, or the new one is
		// appended; the library's CSS is added in both cases.
		List<TagLibBinding> bindings = getTagLibBindings();
		
		if (bindings.contains(tlb))
			return;
		
		boolean found = false;

		for (int i = 0, n = bindings.size(); i < n; i++)
		{
			TagLibBinding tlb2 = bindings.get(i);
			if (tlb2.isSamePrefix(tlb.getPrefix()))
			{
				bindings.set(i, tlb);
				found = true;
			}
		}
		
		if (! found)
			bindings.add(tlb);
		
		URL url = tlb.getTagLibrary().getCssUrl();
		if (url != null)
		{
			try
			{
				StyleSheet ss = StyleSheet.getStyleSheet(url);
				addStyleSheet(ss);
			}
			catch (CssException ex)
			{
				LogMgr.getUnhandledExceptionLogger().error("DefaultDocument.addTagLibBinding", ex);
			}
		}
	}

	public synchronized List<TagLibBinding> getTagLibBindings()
	{
		return mTagLibBindings;
	}
	
	// ===== declared import type names

	public synchronized void addImportedTypeNames(List<String> typeList)
	{
		// The first list is copied; later lists are appended and duplicates are kept. Null until
		// the first call after each text reset.
		if (mImportedTypeNames == null)
			mImportedTypeNames = new ArrayList<String>(typeList);
		else
			mImportedTypeNames.addAll(typeList);
	}
				
	public synchronized List<String> getImportedTypeNames()
	{
		return mImportedTypeNames;
	}
		
	// ==== global variables information

	public List<ExternalVariable> getExternalVars()
	{
		// Computed once and cached until externalVarsChanged. The web app's list is sorted in
		// place, ignoring case, so "beta", "Alpha" becomes "Alpha", "beta"; an empty result is
		// replaced by the immutable empty list.
		if (mExternalVars == null)
		{
			List<ExternalVariable> xvars = getWebApp().getExternalVars(this);
			if (xvars.isEmpty())
			{
				xvars = Collections.emptyList();
			}
			else
			{
				Collections.sort(xvars, 
								new Comparator<ExternalVariable>()
								{
									public int compare(ExternalVariable o1, ExternalVariable o2)
									{
										return o1.getName().compareToIgnoreCase(o2.getName());
									}
								});				
			}

			mExternalVars = xvars;
		}

		return mExternalVars;
	}
	
	public void externalVarsChanged()
	{
		mExternalVars = null;
	}

	// ===== element factories

	public TagElem createTagElement(String prefix, String tagName)
	{
		// The cast needs the three-argument overload to return a TagElem for this element type.
		return (TagElem)createTagElement(3, prefix, tagName);
	}
	
	public DocumentElement createTagElement(int elemType, String prefix, String tagName)
	{
		TagDefinition elemTag = null;

		TagLibBinding tlb;
		// Unprefixed names starting with "directive-" are looked up in the directive library; all
		// others by prefix. A found binding's own prefix then replaces the argument.
		if ((prefix == null) && tagName.startsWith("directive-"))
			tlb = DocumentUtil.getDirectiveTagLibBinding(this, tagName);
		else
			tlb = DocumentUtil.getTagLibBinding(this, prefix);

		if (tlb != null)
		{
			elemTag = tlb.getTagLibrary().getTagDefinition(tagName);
			prefix  = tlb.getPrefix();
		}
		
		// if there is no tag definition, create one
		boolean isUnknown = false;
		// No binding, or a library without this tag, gives a cached unknown definition.
		if (elemTag == null)
		{
			elemTag   = getUnknownTag(prefix, tagName);
			isUnknown = true;
		}
		
		DocumentElement elem = null;
		// Type 4 always gets a DefaultElem; other types use the element factory only for a tag
		// defined by a bound library, and fall back to a TagElem.
		if (elemType == 4)
		{
			elem = new DefaultElem(elemType, this);
		}
		else
		{
			if ((tlb != null) && ! isUnknown)
				elem = createTagElement(tlb.getTagLibrary(), elemTag);
			
			if (elem == null)
				elem = new TagElem(this);
		}
		
		elem.setTagDefinition(elemTag);
		// The second argument records whether a tag library binding was found.
		elem.setTagPrefix(prefix, (tlb != null));
		
		return elem;
	}

	public ExpressionElem createExprElement()
	{
		return new ExpressionElem(this);
	}
	
	public DocumentElement createElement(int elemType)
	{
		// The asserted types are not built here; type 9 gets a ServerScriptElem and the rest a
		// DefaultElem.
		assert (elemType != 3) && (elemType != 4) && (elemType != 10);

		if (elemType == 9)
			return new ServerScriptElem(this);
		else
			return new DefaultElem(elemType, this);
	}
	
	// ===== parser/generator factories

	public Parser getParser()
	{
		// Unlike the generator, a new parser and event handler are built on each call. Any failure
		// prints the stack trace and returns null, which setText treats as plain text.
		Parser parser = null;

		String parserClassName = mMetaData.getParserClassName();
		try
		{
			if (parserClassName == null)
			{
				parser = new DefaultParser();
			}
			else
			{
				parser = (Parser)
					PluginAwareClassFinder.getClass(parserClassName, mMetaData.getOwnerPlugin()).newInstance();
			}
	
			ParserEventHandler handler = createParserEventHandler(); 
			handler.setDocument(this);
			handler.setParser(parser);
			parser.setEventHandler(handler);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		
		return parser;
	}

	public Generator getGenerator()
	{
		// Cached once and always a DefaultGenerator, whatever the metadata names.
		if (mGenerator == null)
			mGenerator = new DefaultGenerator();

		return mGenerator;
	}

	// ===== style sheets

	public void addStyleSheet(StyleSheet ss)
	{
		// Sheets go into the current style object, which preSetText replaces, so they must be
		// added again after each new text.
		getDocumentStyleImpl().addStyleSheet(ss);
	}

	public void removeStyleSheet(StyleSheet ss)
	{
		getDocumentStyleImpl().removeStyleSheet(ss);
	}

	public List<StyleSheet> getStyleSheets()
	{
		return getDocumentStyleImpl().getStyleSheets();
	}

	public synchronized DocumentStyle getDocumentStyle()
	{
		return mDocumentStyle;
	}

	// ===== listeners

	public void addDocumentListener(DocumentListener listener)
	{
		// Registering the same listener twice has no effect.
		if (! mListeners.contains(listener))
			mListeners.add(listener);
	}

	public void removeDocumentListener(DocumentListener listener)
	{
		mListeners.remove(listener);
	}

	public DocumentListener[] getDocumentListeners()
	{
		return mListeners.toArray(new DocumentListener[mListeners.size()]);
	}

	public void addUndoableEditListener(UndoableEditListener listener)
	{
		// The undoer exists only after the first undoable-edit listener registers; getUndoer
		// returns null before that.
		if (mUndoer == null)
			mUndoer = new DocumentUndoer(this);
		
		if (! mUndoableEditListeners.contains(listener))
			mUndoableEditListeners.add(listener);
	}

	public void removeUndoableEditListener(UndoableEditListener listener)
	{
		mUndoableEditListeners.remove(listener);
	}

	public UndoableEditListener[] getUndoableEditListeners()
	{
		return mUndoableEditListeners.toArray(new UndoableEditListener[mUndoableEditListeners.size()]);
	}
	
	// ===== undoer

	public DocumentUndoer getUndoer()
	{
		return mUndoer;
	}

	// ==== document modifier

	public DocumentModifier getModifier()
	{
		if (mModifier == null)
			mModifier = createModifier();
		
		return mModifier;
	}
	
	// ==== web application

	public WebApp getWebApp()
	{
		return mWebApp;
	}

	// === localization	

	public CompoundLocalizer getCompoundLocalizer()
	{
		// Fetched from the web app once; no method here clears it.
		if (mLocalizer == null)
			mLocalizer = getWebApp().getLocalizer(this);

		return mLocalizer;
	}

	public Locale getResourceLocale()
	{
		return mLocale;
	}
	
	public void setResourceLocale(Locale locale)
	{
		// Setting the same locale again, including null over null, does nothing, so the handler
		// and listeners are notified only on a real change.
		if (ObjectUtil.equalObjects(locale, mLocale))
			return;

		mLocale = locale;
		if (mIntlTextHandler != null)
			mIntlTextHandler.resourceLocaleChanged();

		firePropertyChangedEvent("locale");
	}

	public ResourceBaseNameElem getResourceBaseNameElem()
	{
		return mRsrcBaseNameElem;	
	}

	public void setResourceBaseNameElem(ResourceBaseNameElem baseNameElem)
	{
		mRsrcBaseNameElem = baseNameElem;	
	}

	public IntlTextHandler getIntlTextHandler()
	{
		if (mIntlTextHandler == null)
			mIntlTextHandler = new IntlTextHandler(this);
			
		return mIntlTextHandler;
	}

	// ===== validation

	public final List<FileMessage> validate()
	{
		// check if the validation was explicitly disabled using the 'validation=false|true' property
		if (! getContentProperties().getBooleanProperty("validation", true))
			return Collections.emptyList();
			
		List<FileMessage> errors = doValidate();
	
		if (! errors.isEmpty() && ! LicenseMgr.hasFeature("vvv"))
		{
			String err;

			if (errors.size() == 1)
			{
				err = CoreResourceUtil.getInstance().
										getMessage(ResourceKeys.baseName(), "error.noReporting");
			}
			else
			{
				err = CoreResourceUtil.getInstance().
											getMessage(ResourceKeys.baseName(), 
														"error.multipleNoReporting", 
														String.valueOf(errors.size()));
			}

			// This needs doValidate to return a modifiable list.
			errors.clear();
			errors.add(new FileMessage(err, FileMessage.WARNING, getDocumentUrl(), 0, 0));
		}

		return errors;
	}

	public DocumentBinder[] getBinders()
	{
		String docType = mMetaData.getDocumentType();
		// Cached in a static map keyed only by document type, so the first lookup's plugins decide
		// the binders for every document of that type; empty arrays are cached too, so each type
		// is queried only once.
		DocumentBinder[] binders = mBinderMap.get(docType);
		if (binders == null)
		{
			List<DocumentBinder> list = new ArrayList<DocumentBinder>();
			
			WebAppPlugin[] plugins = mWebApp.getPlugins();
			for (int i = 0, count = plugins.length; i < count; i++)
			{
				WebAppPlugin plugin = plugins[i];
				DocumentBinder binder = plugin.getDocBinder(docType);
				if (binder != null)
					list.add(binder);
			}
			
			binders = list.toArray(new DocumentBinder[list.size()]);

			mBinderMap.put(docType, binders);
		}
		
		return binders;
	}
	
	/**
	 * Gathers the arrays from all plugins, in plugin order, and caches the combined array per
	 * document type like getBinders.
	 */
	public DocumentScriptingHandler[] getScriptingHandlers()
	{
		String docType = mMetaData.getDocumentType();
		DocumentScriptingHandler[] handlers = mScriptingHandlerMap.get(docType);
		if (handlers == null)
		{
			List<DocumentScriptingHandler> list = new ArrayList<DocumentScriptingHandler>();
			
			WebAppPlugin[] plugins = mWebApp.getPlugins();
			for (int i = 0, count = plugins.length; i < count; i++)
			{
				WebAppPlugin plugin = plugins[i];
				DocumentScriptingHandler[] docHandlers = plugin.getDocScriptingHandlers(docType);
				
				if (docHandlers != null)
					for (int j = 0; j < docHandlers.length; j++)
						list.add(docHandlers[j]);
			}
			
			handlers = list.toArray(new DocumentScriptingHandler[list.size()]);

			mScriptingHandlerMap.put(docType, handlers);
		}
		
		return handlers;
	}

	public void setReadOnly(boolean readOnly)
	{
		// Overrides the value computed by setDocumentUrl until the next call to it.
		mIsReadOnly = readOnly;
	}
	
	public boolean isReadOnly()
	{
		return mIsReadOnly;
	}

	public boolean isEditingMode()
	{
		return mIsEditingMode;
	}
	
	public void setEditingMode(boolean isEdit)
	{
		mIsEditingMode = isEdit;
	}
	
	/**
	 * Replaced with a new list each time preSetText runs.
	 */
	private ArrayList<TagLibBinding> mTagLibBindings = new ArrayList<TagLibBinding>();
	private List<String>			mImportedTypeNames;
	private List<ExternalVariable>	mExternalVars;

	private Map<String,TagDefinition> mUnknownTags;

	/**
	 * Null before the first text and while a parse runs.
	 */
	private CharacterContent		mSourceCode;
	private int						mModCount;
	private RootElem				mRootElement;

	/**
	 * Null when the parse produced no external ranges, or after edits removed them all.
	 */
	private List<ExternalRangeInfo>	mExternalRanges;

	private DocumentStyleImpl		mDocumentStyle = new DocumentStyleImpl();

	private AttrValueParser			mAttrValueParser;
	private AttrValueGenerator		mAttrValueGenerator;
	private Generator				mGenerator;
	private DocumentMetaData		mMetaData;
	
	private List<DocumentListener>  mListeners = new ArrayList<DocumentListener>(12);
	private List<UndoableEditListener>  mUndoableEditListeners = new ArrayList<UndoableEditListener>(2);
	private DocumentModifier		mModifier;
	private DocumentUndoer			mUndoer;
	
	private WebApp					mWebApp;
	private Locale					mLocale;
	private ResourceBaseNameElem	mRsrcBaseNameElem;
	private IntlTextHandler			mIntlTextHandler;

	private IncludeContext			mIncludeContext;

	private DocContentProperties	mContentProperties = new DocContentProperties(this);
	private Map<String,Object>		mAttachements;

	private URL						mDocumentUrl;
	private URL						mBaseUrl;
	private String					mCharsetName;

	private boolean					mIsReadOnly;
	/**
	 * A new document starts in editing mode.
	 */
	private boolean					mIsEditingMode = true;
	/**
	 * True only while the parser runs inside setText.
	 */
	private boolean					mIsParsing;

	private	CompoundLocalizer		mLocalizer;

	/**
	 * Static caches keyed by document type string, shared by every instance.
	 */
	private static Map<String,ElementFactory>			mElemFactoryMap = new HashMap<String,ElementFactory>(4);
	private static Map<String,DocumentBinder[]>			mBinderMap = new HashMap<String,DocumentBinder[]>(4);
	private static Map<String,DocumentScriptingHandler[]> mScriptingHandlerMap = 
														new HashMap<String,DocumentScriptingHandler[]>(4);

	private static final String TEXT_DOC_BODY_TAG	= "body";
}
