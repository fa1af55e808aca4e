package com.m7.wide.mldoc.parser;

import com.m7.util.FileUtil;
import com.m7.util.UrlReader;
import com.m7.util.UrlUtil;
import com.m7.wide.CoreResourceUtil;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.ExternalRangeInfo;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.ValidationUtil;
import com.m7.wide.mldoc.assist.DocumentScriptingHandler;
import com.m7.wide.mldoc.elemkit.IncludeElem;
import com.m7.wide.mldoc.resources.ResourceKeys;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
   Default ParserEventHandler implementation, a helper for derived
   implementations.
   @see ParserEventHandler
*/
public class DefaultEventHandler implements ParserEventHandler
{
  /**
     Default handler constructor.
  */
  public DefaultEventHandler()
  {
    mELemStack = new Stack();
  }

  /**
     Gets the created document
     @return the document.
  */
  public Document getDocument()
  {
    return mDocument;
  }

  /**
     Creates a tag element.
     @param elemType element type
     @param prefix the element tag prefix, null for no prefix
     @param tagName element tag name
     @param offset start offset in the source code
     @param len element length (excluding the end tag if any) that starts at the
     specified offset
     @param isImplied true if the element is implied
     @return created element
  */
  public DocumentElement createTagElement(
    int elemType, String prefix, String tagName, int offset, int len, boolean isImplied)
  {
    // Implied elements are flagged before adjustElem, because adjustElemForIncludes checks
    // isImplied to decide whether the element consumes include length.
    DocumentElement elem = mDocument.createTagElement(
      elemType, prefix, tagName);
    if (isImplied)
      elem.setImplied(true);
    adjustElem(elem, offset, len);
    return elem;
  }

  /**
     Creates a generic element.
     @param elemType element type
     @param offset start offset in the source code
     @param len element length (excluding the end tag if any) that starts at the
     specified offset
     @return created element
  */
  public DocumentElement createElement(int elemType, int offset, int len)
  {
    DocumentElement elem = mDocument.createElement(elemType);
    adjustElem(elem, offset, len);
    return elem;
  }

  /**
     Adjusts the specified element. Called by createTagElement or createElement
     after the requested element is created.
  */
  protected void adjustElem(DocumentElement elem, int offset, int len)
  {
    // The include stack is saved when an include element is created, for
    // resolving its include URL later.
    if (elem instanceof IncludeElem)
      mSavedIncludeStack = mIncludeStack != null?
        (Stack)mIncludeStack.clone() : null;
    elem.setModelOffset(offset);
    elem.setModelLength(len);
    adjustElemForIncludes(elem);
  }

  /**
     Handles a new tag element, called by handleTag().
     @param prefix the element tag prefix, null for no prefix
     @param tagName the tag name
     @param attributes the tag's attributes, maps attribute name to attribute value
     @param offset start offset in the source code
     @param len tag length (including the '<' and '>')
     @param isEnded true if the tag ends itself like <tag/>
     @return the created tag element
  */
  protected DocumentElement doHandleTag(
    String prefix, String tagName, Map attributes, int offset, int len,
    boolean isEnded)
  {
    DocumentElement elem = createTagElement(
      3, prefix, tagName, offset, len, false);
    // Attributes are set before parsed() so the element sees its final attribute values.
    ParserUtil.setStrAttributeValues(elem, attributes);
    endTextElement();
    DocumentElement parentElem = getOpenedElement();
    parentElem.appendChild(elem);
    elem.parsed();
    // Only tags that are not self-ended stay open; the matching doHandleEndTag pops them.
    if (!isEnded)
      pushElement(elem);
    return elem;
  }

  /**
     Handles a new end tag element, called by handleEndTag().
     @param prefix the element tag prefix, null for no prefix
     @param tagName end tag name
     @param offset start offset in the source code
     @param len end tag length (including the "</" and '>')
     @return the created end tag element
  */
  protected DocumentElement doHandleEndTag(
    String prefix, String tagName, int offset, int len)
  {
    DocumentElement elem = createTagElement(
      4, prefix, tagName, offset, len, false);
    endTextElement();
    // The end tag must match the innermost open element. Any other element on top, including text,
    // makes parsing fail with IllegalArgumentException.
    DocumentElement tagElem = popElement();
    if (tagElem.getType() == DocumentElement.TAG_ELEMENT &&
        ElementUtil.isSameTag(tagElem, prefix, tagName))
    {
      DocumentElement parentElem = getOpenedElement();
      parentElem.appendChild(elem);
    }
    else
      if (tagElem.getType() == DocumentElement.TAG_ELEMENT)
        throw new IllegalArgumentException("Expected end tag " +
          tagElem.getTagDefinition().getName() + " got end tag " + tagName);
      else
        throw new IllegalArgumentException("Unexpected end tag " + tagName);
    return elem;
  }

  /**
     Handles a new comment element, called by handleComment().
     @param offset start offset in the source code
     @param len comment length (including the comment markers)
     @return the created comment element
  */
  protected DocumentElement doHandleComment(int offset, int len)
  {
    return createElement(7, offset, len);
  }

  /**
     Handles a new script element, called by handleScript().
     @param offset start offset in the source code
     @param len script length
     @param handler scripting handler
     @return the created script element
  */
  protected DocumentElement doHandleScript(
    int offset, int len, DocumentScriptingHandler handler)
  {
    DocumentElement element;
    String sourceCode = getSourceCode();
    Document document = getDocument();
    // A null result means the handler did not build an element. handleScript then falls back to
    // text.
    element = handler.parse(sourceCode, offset, len, document, null, null);
    if (element != null)
    {
      adjustElem(element, offset, len);
      element.parsed();
      if (element instanceof IncludeElem)
        handleIncludeElem((IncludeElem)element);
    }
    return element;
  }

  /**
     Appends text to an element.
     @param elem an element to append to
     @param offset text start offset in the source code
     @param len text length
  */
  private static void appendText(DocumentElement elem, int offset, int len)
  {
    int oldLen = elem.getModelLength();
    // Text may only extend an element it directly follows. For example, offset 10 with length 4
    // accepts only a next chunk at offset 14.
    if (elem.getModelOffset() + oldLen != offset)
      throw new IllegalArgumentException(
        "Unexpected text element at offset " + offset);
    elem.setModelLength(oldLen + len);
  }

  /**
     Closes opened text elements: text, ignorable spaces.
  */
  protected void endTextElement()
  {
    DocumentElement top = getOpenedElement();
    if (top != null)
    {
      int type = top.getType();
      // Only the types pushed by handleText and handleIgnorableSpaces are closed here. Tag
      // elements stay open until their end tag.
      if (type == DocumentElement.TEXT_ELEMENT ||
          type == DocumentElement.WHITE_ELEMENT)
        popElement();
    }
  }

  /**
     Gets the top opened element.
     @return the opened element, null if there is none
  */
  protected DocumentElement getOpenedElement()
  {
    if (mELemStack.empty())
      return null;
    return (DocumentElement)mELemStack.peek();
  }

  /**
     Pushes an element to the Opened Tags stack.
     @param elem element to push
  */
  protected void pushElement(DocumentElement elem)
  {
    int elemType = elem.getType();
    assert(elemType == DocumentElement.DOC_FRAGMENT_ELEMENT ||
           elemType == DocumentElement.TAG_ELEMENT ||
           elemType == DocumentElement.TEXT_ELEMENT ||
           elemType == DocumentElement.WHITE_ELEMENT);
    mELemStack.push(elem);
  }

  /**
     Pops an element from the Opened Tags stack.
     @return the popped element
  */
  protected DocumentElement popElement()
  {
    return(DocumentElement)mELemStack.pop();
  }

  /**
     Gets the Open Elements stack.
     @return the stack of all yet unclosed elements (tags and text)
  */
  protected List getElemStack()
  {
    // Returns the live stack, so changes made by callers affect parsing.
    return mELemStack;
  }

  private void handleIncludeElem(IncludeElem includeElem)
  {
    URL includeUrl = computeIncludeUrl(includeElem);
    includeElem.setIncludeUrl(includeUrl);

    // Dynamic, circular and non-file includes keep their URL for later use, but their text is
    // never merged into the source.
    if (includeUrl == null ||
        !includeElem.isStaticInclude() ||
        isCircularInclude(includeUrl) ||
        !UrlUtil.isFileUrl(includeUrl))
    {
      return;
    }

    String includeText;
    try
    {
      includeText = readIncludedText(includeUrl);
    }
    catch (IOException ex) // catching FileNotFoundException too
    {
      // Read errors are recorded only for URIs the web application does not map. A mapped URI may
      // legitimately have no file behind it.
      if (!getDocument().getWebApp().isMappedUri(includeElem.getIncludeUri()))
      {
        if (ex instanceof FileNotFoundException)
        {
          String err = CoreResourceUtil.getInstance().getMessage(
            ResourceKeys.baseName(), "missingFile", includeElem.getIncludeUri());
          includeElem.setIncludeFileError(err);
        }
        else
          includeElem.setIncludeFileError(ex.getMessage());
      }
      return;
    }

    int includedLen = includeText.length();
    includeElem.setIncludeLen(includedLen);
    // An empty include pushes no stack item, because no element would ever consume its length.
    if (includedLen == 0) // empty include
      return;

    // The parser splices the text into its source and returns where it starts, so the handler's
    // copy of the source must be refreshed.
    int includeOffset = mParser.include(includeText);
    setSourceCode(mParser.getSourceCode());

    IncludeStackItem isi = new IncludeStackItem(includeElem, includedLen);
    if (mIncludeStack == null)
      mIncludeStack = new Stack();
    else
    {
      // Every include already open encloses the new text, so each of their include lengths grows
      // by the same amount.
      int count = mIncludeStack.size();
      for (int i = 0; i < count; i++)
      {
        IncludeElem stackIncludeElem = ((IncludeStackItem)mIncludeStack.get(i)).
          mIncludeElem;
        stackIncludeElem.setIncludeLen(
          stackIncludeElem.getIncludeLen() + includedLen);
      }
    }
    mIncludeStack.push(isi);

    if (mExternalRanges == null)
      mExternalRanges = new ArrayList();
    Range elemRange = new Range(
      includeElem.getModelOffset(), ElementUtil.getTotalElemLen(includeElem));
    Range xRange = new Range(includeOffset, includedLen);
    // The included text begins right after the whole include element, end tag included.
    assert(elemRange.mOffset + elemRange.mLength == xRange.mOffset);
    mExternalRanges.add(new ExternalRangeInfo(elemRange, xRange));
  }

  private String readIncludedText(URL includeUrl)throws IOException
  {
    String text;
    File file = UrlUtil.getUrlFile(includeUrl);
    if (file != null)
    {
      byte[] ba = FileUtil.readFile(file);
      String charsetName = getDocument().getCharsetName();
      if (charsetName != null)
      {
        try
        {
          // An unknown document charset falls back to the platform default instead of failing the
          // include.
          text = new String(ba, charsetName);
        }
        catch (UnsupportedEncodingException eex)
        {
          text = new String(ba);
        }
      }
      else
        text = new String(ba);
    }
    else
    {
      UrlReader urlReader = new UrlReader(includeUrl);
      text = urlReader.readTextContent();
    }

    return text;
  }

  private URL computeIncludeUrl(IncludeElem includingElem)
  {
    String uri = includingElem.getIncludeUri();
    if (uri == null)
      return null;

    Document doc = getDocument();
    URL baseUrl;
    // An element that is itself included resolves against its includer's URL, not the document's
    // URL.
    if (includingElem.isExternal()) // the including element is itself included
    {
      boolean isPageInclude = includingElem.isPageInclude();
      if (isPageInclude)
      {
        IncludeElem pageIncludingElem = getIncludingElem(includingElem, true, false);
        if (pageIncludingElem != null)
          baseUrl = pageIncludingElem.getIncludeUrl();
        else
          baseUrl = doc.getBaseUrl();
      }
      else
      {
        IncludeElem parentIncludingElem = getIncludingElem(includingElem, true, true);
        // With both flags true, getIncludingElem returns the top item of the saved stack whatever
        // its kind.
        baseUrl = parentIncludingElem.getIncludeUrl();
      }
    }
    else
      baseUrl = doc.getDocumentUrl();
    URL includeUrl = doc.getWebApp().resolveUri(baseUrl, uri);

    // A resolved URL whose file is missing is tried again as a non-local URL. If that also fails,
    // the first URL is returned so the missing file is reported on read.
    if (includeUrl != null && UrlUtil.getUrlFile(includeUrl) != null &&
        UrlUtil.getUrlFile(includeUrl).exists())
      return includeUrl;

    URL nonLocalIncludeUrl = ValidationUtil.getNonLocalUrl(doc.getWebApp(), uri);
    if (nonLocalIncludeUrl != null && UrlUtil.getUrlFile(nonLocalIncludeUrl) != null &&
        UrlUtil.getUrlFile(nonLocalIncludeUrl).exists())
      return nonLocalIncludeUrl;

    return includeUrl;
  }

  private IncludeElem getIncludingElem(
    DocumentElement elem, boolean pageInclude, boolean fileInclude)
  {
    assert(mSavedIncludeStack != null);
    int count = mSavedIncludeStack.size();
    for (int i = count - 1; i >= 0; i--) // currently include line stack
    {
      IncludeElem stackIncludeElem = ((IncludeStackItem)mSavedIncludeStack.get(i)).
        mIncludeElem;
      boolean pi = stackIncludeElem.isPageInclude();
      // With (true, false) only page includes match. With (true, true) every item matches, so the
      // top item is returned.
      if (pi == pageInclude || !pi == fileInclude)
        return stackIncludeElem;
    }
    return null;
  }

  private void adjustElemForIncludes(DocumentElement elem)
  {
    // Elements outside any include are left as they are.
    if (mIncludeStack == null || mIncludeStack.empty())
      return;
    boolean isPageIncluded = false;
    int count = mIncludeStack.size();
    for (int i = count - 1; i >= 0; i--) // currently include line stack
    {
      IncludeElem stackIncludeElem = ((IncludeStackItem)mIncludeStack.get(i)).
        mIncludeElem;
      if (stackIncludeElem.isPageInclude())
      {
        isPageIncluded = true;
        break;
      }
    }
    // An element counts as page-included if any enclosing include is a page include. Its owner is
    // always the innermost include.
    elem.setExternal(true, isPageIncluded,
      ((IncludeStackItem)mIncludeStack.peek()).mIncludeElem);

    // Implied elements occupy no source text, so they must not reduce the remaining include
    // length.
    if (!elem.isImplied())
      adjustIncludeStack(elem.getModelLength(), elem);
  }

  private void adjustIncludeStack(int len, DocumentElement elem)
  {
    IncludeStackItem isi = (IncludeStackItem)mIncludeStack.peek();
    // When the length reaches exactly zero, the include's text has been fully consumed.
    isi.mRemainLen -= len;
    if (isi.mRemainLen == 0)
      mIncludeStack.pop();
    else if (isi.mRemainLen < 0) // the len goes beyond the current include line
    {
      assert(elem == null || elem.getType() == DocumentElement.WHITE_ELEMENT);
      mIncludeStack.pop();
      if (!mIncludeStack.empty())
        adjustIncludeStack(-isi.mRemainLen, null);
    }
  }

  private boolean isCircularInclude(URL url)
  {
    // Including the document itself, or any URL on the current include chain, would recurse
    // without end.
    if (url.equals(mDocument.getDocumentUrl()))
      return true;
    if (mIncludeStack == null)
      return false;
    int count = mIncludeStack.size();
    for (int i = 0; i < count; i++) // currently include line stack
    {
      IncludeElem stackIncludeElem = ((IncludeStackItem)mIncludeStack.get(i)).
        mIncludeElem;
      if (url.equals(stackIncludeElem.getIncludeUrl()))
        return true;
    }
    return false;
  }

  //--------------------------------------------------------------------------
  // ParserEventHandler implementation
  //--------------------------------------------------------------------------

  public void setDocument(Document doc)
  {
    mDocument = doc;
  }

  public void setSourceCode(String sourceCode)
  {
    mSourceCode = sourceCode;
  }

  public String getSourceCode()
  {
    return mSourceCode;
  }

  public void setParser(Parser parser)
  {
    mParser = parser;
  }

  public Parser getParser()
  {
    return mParser;
  }

  public void setImplyTags(boolean imply)
  {
    // does nothing
  }

  public void startDocument()
  {
    mRootElement = new DocFragmentElem(mDocument);
    pushElement(mRootElement);
  }

  public DocumentElement handleTag(
    String prefix, String tagName, Map attributes, int offset, int len,
    boolean isEnded)
  {
    endTextElement();
    TagElem elem = (TagElem)doHandleTag(
      prefix, tagName, attributes, offset, len, isEnded);
    // Only one include body is tracked at a time. Includes nested inside it are handled on their
    // own end tag or as directives.
    if (mOpenedIncludeElem == null && elem instanceof IncludeElem)
    {
      // A self-ended or directive include has no body, so it is processed at once. Otherwise
      // processing waits for the end tag.
      if (isEnded || elem.getTagDefinition().isDirective())
        handleIncludeElem((IncludeElem)elem);
      else
        mOpenedIncludeElem = elem;
    }
    return elem;
  }

  public DocumentElement handleEndTag(
    String prefix, String tagName, int offset, int len)
  {
    endTextElement();
    // The start tag must be read before doHandleEndTag pops it.
    DocumentElement startTag = getOpenedElement();
    DocumentElement elem = doHandleEndTag(prefix, tagName, offset, len);

    // An implied end tag does not trigger the include, because no source text actually closed it.
    if (startTag instanceof IncludeElem && !elem.isImplied() &&
        ElementUtil.isSameTag(startTag, elem) &&
        mOpenedIncludeElem == startTag)
    {
      handleIncludeElem((IncludeElem)startTag);
      mOpenedIncludeElem = null;
    }

    return elem;
  }

  public DocumentElement handleText(int offset, int len)
  {
    DocumentElement topElem = getOpenedElement();
    int topType = topElem.getType();
    // Consecutive text chunks are merged into one element by extending its length.
    if (topType == DocumentElement.TEXT_ELEMENT) // already opened text
    {
      appendText(topElem, offset, len);
      return null;
    }
    if (topType == DocumentElement.WHITE_ELEMENT)
    {
      // Text and ignorable spaces never stay open together. Switching from one to the other closes
      // the previous run.
      endTextElement(); // pop the ignorable spaces element
      topElem = getOpenedElement();
    }
    DocumentElement textElem = createElement(5, offset, len);
    topElem.appendChild(textElem);
    pushElement(textElem);
    return textElem;
  }

  public DocumentElement handleIgnorableSpaces(int offset, int len)
  {
    DocumentElement topElem = getOpenedElement();
    int topType = topElem.getType();
    if (topType == DocumentElement.WHITE_ELEMENT) // already opened spaces
    {
      appendText(topElem, offset, len);
      return null;
    }
    if (topType == DocumentElement.TEXT_ELEMENT) // close any opened text element
    {
      endTextElement(); // pop the text element
      topElem = getOpenedElement();
    }
    DocumentElement spacesElem = createElement(
      6, offset, len);
    topElem.appendChild(spacesElem);
    pushElement(spacesElem);
    return spacesElem;
  }

  public DocumentElement handleScript(
    int offset, int len, DocumentScriptingHandler handler)
  {
    endTextElement();
    // The parent is taken before the script element is built, so it is always the element open at
    // this point.
    DocumentElement topElem = getOpenedElement();
    DocumentElement elem = doHandleScript(offset, len, handler);
    if (elem != null)
      topElem.appendChild(elem);
    else
      elem = handleText(offset, len);
    return elem;
  }

  public final DocumentElement handleComment(int offset, int len)
  {
    endTextElement();
    DocumentElement topElem = getOpenedElement();
    DocumentElement elem = doHandleComment(offset, len);
    topElem.appendChild(elem);
    return elem;
  }

  public DocumentElement handleEntity(int offset, int len)
  {
    endTextElement();
    DocumentElement topElem = getOpenedElement();
    DocumentElement elem = createElement(8, offset, len);
    topElem.appendChild(elem);
    return elem;
  }

  public boolean endDocument()
  {
    endTextElement();
    // Every element except the root must already be closed, and every include fully consumed.
    assert(popElement() == mRootElement);
    assert(mELemStack.empty());
    assert(mIncludeStack == null || mIncludeStack.empty());

    // merge intersecting external ranges
    if (mExternalRanges != null)
    {
      boolean overlaps;
      do
      {
        overlaps = false;
        int count = mExternalRanges.size();
        // Walking downwards keeps lower indices valid after remove(i). The outer loop repeats
        // because a merge can create a new overlap. The lower entry keeps its own model range and
        // only adds the other entry's included length.
        for (int i = count - 1; i > 0; i--)
        {
          ExternalRangeInfo er1 = mExternalRanges.get(i - 1);
          ExternalRangeInfo er2 = mExternalRanges.get(i);
          if (er1.getRange().intersects(er2.getRange()))
          {
            er1.mExternalRange.mLength += er2.mExternalRange.mLength;
            mExternalRanges.remove(i);
            overlaps = true;
          }
        }
      }
      while (overlaps);
    }

    return true;
  }

  public DocFragmentElem getRootElement()
  {
    return mRootElement;
  }

  public List<ExternalRangeInfo> getExternalRanges()
  {
    return mExternalRanges;
  }

  /**
     Holds information for an include line element, as a stack item.
   */
  private static class IncludeStackItem
  {
    /**
       Constructs the IncludeStackItem.
       @param includeElem the include line element
       @param remainLen remaining include line length
    */
    IncludeStackItem(IncludeElem includeElem, int remainLen)
    {
      mIncludeElem = includeElem;
      mRemainLen = remainLen;
    }

    IncludeElem mIncludeElem;
    /**
     * Counts down as elements inside the include consume source. The item is popped at zero.
     */
    int mRemainLen; // remaining include line length
  }

  private Document mDocument;
  private String mSourceCode;
  private Parser mParser;
  private DocFragmentElem mRootElement;
  private List<ExternalRangeInfo> mExternalRanges;
  private Stack mELemStack;
  private Stack mIncludeStack; // Include Line Stack for adjustment
  private Stack mSavedIncludeStack; // Include Line Stack clone for ext. elems
  private DocumentElement mOpenedIncludeElem;
}
