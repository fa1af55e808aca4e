package com.m7.wide.mldoc.html;

import com.m7.util.ObjectUtil;
import com.m7.wide.ConfigException;
import com.m7.wide.mldoc.DocModifierUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.TagLibBinding;
import com.m7.wide.mldoc.TagLibrary;
import com.m7.wide.mldoc.TagVariationMapper;
import com.m7.wide.mldoc.parser.DefaultEventHandler;
import com.m7.wide.mldoc.parser.ParserUtil;
import com.m7.wide.webapp.WebAppTagLibHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handler for Html Document parsing.
 */
public class HtmlParserEventHandler extends DefaultEventHandler {
	/**
	 * Indicates if the current parsing context is in the "body" element.
	 */
	private boolean mInBody = false;
	
	/**
	 * Indicates if the Html content has a body element.
	 */
	private boolean mHasBody = false;
	
	/**
	 * Offset for elements that are implied during parsing process.
	 */
	private int mCurrentImplyOffset = 0;
	
	/**
	 * Root "html" element.
	 */
	private DocumentElement mhtmtElement = null;
	
	/**
	 * Indicates if tags can be implied during the parsing process.
	 */
	private boolean mImplyTags = true;
	
	/**
	 * Indicates if the document is an Html document. 
	 */
	private boolean mIsHtml;
	
	/**
	 * Indicates if the document xml name spaces should be checked to add tag libraries to the document.
	 */
	private boolean mCheckAddTagLib = true;

	/**
	 * Builds the element for a start tag. For unprefixed tags in Html documents, it first implies
	 * missing table tags and closes opened elements that can't contain the new tag. It then
	 * appends the tag to the current top and pushes it unless it's empty.
	 */
	@Override
	protected DocumentElement doHandleTag(String prefix, String tagName, Map attributes, int offset, int len, boolean isEnded) {
		// Html documents read name spaces from every tag up to and including "html"; other
		// documents read them from the first tag only.
		if (mCheckAddTagLib) {
			addTagLibsFromNameSpace(tagName, attributes);
			if (mIsHtml && !tagName.equals("html")) {
				// this is useful to handle xml name spaces declared in the html element of an Html Document.
			}
			else
				mCheckAddTagLib = false;
		}
		String variationName = getTagVariation(tagName, prefix, attributes);
		
		TagElem elem = (TagElem) createTagElement(3, prefix, variationName, offset, len, false);
		ParserUtil.setStrAttributeValues(elem, attributes);
		elem.setSelfEnded(isEnded);
		// Parents and end tags implied for this tag get this offset with zero length.
		mCurrentImplyOffset = offset;
		
		// Empty tags are appended but never pushed, so they never receive children.
		boolean isEmptyTag = isEnded || (mIsHtml && prefix == null && elem.getTagDefinition().isEmpty());

        DocumentElement parentElem = getOpenedElement();
		
		if (mIsHtml && !isEmptyTag && tagName.equalsIgnoreCase("html"))
			isEmptyTag = false;
		
		// Prefixed tags and non-Html documents skip implying and keep the current top as parent.
		if (!isEmptyTag && mIsHtml && prefix == null) {
			implyIfNeeded(prefix, tagName);
			
			parentElem = getOpenedElement();
			
			// Closing stops at the root, at "html", and at "body" while inside the body, so those
			// are never closed implicitly here.
			while (parentElem != getRootElement() && 
					!HtmlParserUtil.canBeInside(getDocument(), tagName, prefix,
							parentElem.getTagDefinition().getName(), parentElem.getTagPrefix()) &&
					!(parentElem.getTagDefinition() != null &&
					  parentElem.getTagDefinition().getName().equalsIgnoreCase("html")) &&
					!(mInBody && parentElem.getTagPrefix() == null && 
					  parentElem.getTagDefinition() != null &&
					  parentElem.getTagDefinition().getName().equalsIgnoreCase("body"))
			) {
				implyEndTopElement();
				// Stops when closing left the top unchanged, so the loop can't run forever.
				if (parentElem == getOpenedElement())
					break;
				parentElem = getOpenedElement();
			}
		}

       parentElem.appendChild(elem);
        elem.parsed();
		
		if (!isEmptyTag) {
			pushElement(elem);
		}
		
		// Kept so implyBody can place an implied body inside the html element.
		if (mIsHtml && !isEmptyTag && !elem.isExternal()) {
			if (tagName.equalsIgnoreCase("html")) {
				mhtmtElement = elem;
			}
		}
		
		// An external body sets mInBody but not mHasBody, so endDocument still implies a body.
		if (mIsHtml && !mInBody && prefix == null && tagName.equalsIgnoreCase("body")) {
			mInBody = true;
			if (!elem.isExternal())
				mHasBody = true;
		}
		
		return elem;
	}
	
	/**
	 * Creates the required parent for a tag.
	 * @param tagName The tag name to create.
	 * @param prefix The tag prefix.
	 */
	private void implyNewParent(String tagName, String prefix) {
		if (!mImplyTags)
			return;
		
		DocumentElement dad = getOpenedElement();
		
		DocumentElement newParentElem = createTagElement(3, 
				   				   prefix, 
				   				   tagName, 
				   				   mCurrentImplyOffset, 
				   				   0,
				   				   true
		);

		dad.appendChild(newParentElem);
		
		pushElement(newParentElem);	
	}
	
	/**
	 * Implies a "table" start tag, wrapping the prefixed elements opened at the top of the stack.
	 */
	private void implyNewTableParent() {
		if (!mImplyTags)
			return;
		
		DocumentElement dad = getOpenedElement();
		
		DocumentElement newDad = dad;
		List list = new ArrayList();
		// Pops the prefixed elements at the top. The list holds them top first, so its last entry
		// is the outermost one.
		while(newDad != null && newDad.getType() == DocumentElement.TAG_ELEMENT &&
				newDad.getTagDefinition() != null && newDad.getTagPrefix() != null &&
				!newDad.getTagDefinition().getName().equals("html") 
		) {
			newDad = newDad.getParent();
			list.add(popElement());
		}
		
		DocumentElement parentElem;
		// The outermost popped element moves into the table, and the table starts at that
		// element's offset.
		if (newDad != dad) {
			DocumentElement de = (DocumentElement) list.get(list.size() - 1);
			de.getParent().removeChild(de);
			parentElem = createTagElement(3, 
					   				   null, 
					   				   "table", 
					   				   de.getModelOffset(), 
					   				   0,
					   				   true
			);
			
			parentElem.appendChild(de);
		}
		else {
			parentElem = createTagElement(3, 
	   				   				   null, 
	   				   				   "table", 
	   				   				   mCurrentImplyOffset, 
	   				   				   0,
	   				   				   true
			);
		}
		
		pushElement(parentElem);	
		newDad.appendChild(parentElem);
		
		// Pushes the popped elements back outermost first, restoring their stack order above the
		// table.
		for (int i = list.size() - 1; i >= 0; i--) {
			pushElement((DocumentElement) list.get(i));
		}
	}
	
	/**
	 * Gets index of the first opened element with a given prefix, tag name.
	 * @param prefix The tag prefix.
	 * @param tagName The tag name.
	 * @return The index in the stack of the opened element or -1 if the element is not in stack.
	 */
	int getOpenElementIndex(String prefix, String tagName) {
		// The index counts from the top of the stack (0) by following parent links. Elements
		// without a tag definition are counted but never match.
		int result = -1;
		DocumentElement parentElem = getOpenedElement();
		TagDefinition parentTageDef;
		
		while (parentElem != getRootElement()) {
			result++;

			parentTageDef = parentElem.getTagDefinition();
			if (parentTageDef == null) {
				parentElem = parentElem.getParent();
				continue;
			}

			if (ObjectUtil.equalObjects(parentElem.getTagPrefix(), prefix, true) &&
				ObjectUtil.equalObjects(parentTageDef.getName(), tagName, true)
			)
				return result;

			parentElem = parentElem.getParent();
		}
		return -1;
	}
	
	/**
	 * Implies missing start tags "tr", "table" if the current stack of opened element requires that tags.
	 * @param prefix The tag prefix being opened.
	 * @param tagName The tag name being opened.
	 */
	private void implyMissingTableTags(String prefix, String tagName) {
		if (prefix != null)
			return;
		
		int rowIndex = getOpenElementIndex(null, "tr");
		int tableIndex = getOpenElementIndex(null, "table");
		// A cell needs a row under the nearest table. E.g. with table > tr > td > table opened, a
		// new "td" gives tableIndex 0 and rowIndex 2, so a "tr" is implied inside the inner table.
		if ((tagName.equalsIgnoreCase("td") || tagName.equalsIgnoreCase("th")) && 
			(rowIndex < 0 || (tableIndex >= 0 && rowIndex > tableIndex))) {
			// A table is implied only when no table is open at all.
			if (tableIndex < 0)
				implyNewTableParent();
			implyNewParent("tr", null);
		}
		else if (HtmlParserUtil.isTableDirectChild(prefix, tagName) 
				&& tableIndex < 0
		) {
			// Other table parts with no open table get an implied table.
			implyNewTableParent();
		}
	}
	
	/**
	 * Determines if a new parent tag has to be implied during parse process and creates it.
	 * @param prefix The new tag prefix.
	 * @param tagName The new tag name.
	 */
	private void implyIfNeeded(String prefix, String tagName){
		// Prefixed tags never cause implied parents.
		if (prefix != null)
			return;
		
		implyMissingTableTags(prefix, tagName);
	}	
	
	/**
	 * Implies end of the top element.
	 */
	private void implyEndTopElement() {
		// The end tag is built from the top element before popping and appended to the new top, so
		// it follows the closed element as a sibling. The top must have a tag definition.
		DocumentElement parentElem = getOpenedElement();
		
		DocumentElement elem = createTagElement(4, 
											    parentElem.getTagPrefix(), 
											    parentElem.getTagDefinition().getName(), 
											    mCurrentImplyOffset, 
											    0,
											    true
		);
		popElement();
		parentElem = getOpenedElement();
		parentElem.appendChild(elem);
	}
	
	/**
	 * Indicates if an element is in stack with the specified tag prefix, and tag name.
	 * @param prefix The tag prefix.
	 * @param tagName The tag name.
	 * @return true if the element is in stack, false otherwise.
	 */
	private boolean hasTagElemInStack(String prefix, String tagName) {
		// The prefix is compared exactly and the name ignoring case; only tag elements count.
		List list = getElemStack();
		if (list == null)
			return false;
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			DocumentElement elem = (DocumentElement) iter.next();
			if (elem.getType() != DocumentElement.TAG_ELEMENT)
				continue;
			if (ObjectUtil.equalObjects(prefix, elem.getTagPrefix()) &&
				elem.getTagDefinition().getName().equalsIgnoreCase(tagName)
			)
				return true;
		}
		return false;
	}
	
	/**
	 * Weights let an end tag close only lighter table parts: "</tbody>" (2) may close an open "tr"
	 * (1), but "</tr>" can't close an open "tbody".
	 */
	private int computeTableTagWeight(String tableTagName) {
		if (tableTagName.equalsIgnoreCase("table"))
			return 3;
		if (tableTagName.equalsIgnoreCase("tbody") || 
			tableTagName.equalsIgnoreCase("thead") ||
			tableTagName.equalsIgnoreCase("tfoot")
		)
			return 2;
		return 1;
	}
	
	/**
	 * Says whether an unprefixed end tag may implicitly close every element above its match. It
	 * refuses on prefixed elements, on explicit tables, and on explicit table parts when the end
	 * tag isn't a table tag. It also refuses on explicit elements of category 5 or of unknown
	 * category.
	 */
	private boolean canImplyEndUpTo(String prefix, String tagName) {
		assert getElemStack() != null;
		// End tags of "html" and "body" may close everything.
		if (tagName.equalsIgnoreCase("html") || tagName.equalsIgnoreCase("body"))
			return true;
		
		DocumentElement elem = getOpenedElement();
		TagDefinition tagDef = elem.getTagDefinition();
		
		// The loop ends at the match, at a non-tag element or at one without a definition, and
		// then allows closing.
		while (elem.getType() == DocumentElement.TAG_ELEMENT && tagDef != null 
				&& (!ObjectUtil.equalObjects(prefix, elem.getTagPrefix()) || 
					!tagDef.getName().equalsIgnoreCase(tagName))
		) {
			if (elem.getTagPrefix() != null) {
				return false;
			}
			if (HtmlParserUtil.isTableDirectChild(elem.getTagPrefix(), tagDef.getName())) {
				if (tagName.equalsIgnoreCase("table"))
					return true;
				if (HtmlParserUtil.isTableDirectChild(prefix, tagName)) {
					int topStacktableTagWeight = computeTableTagWeight(tagName);
					int currentTableTagWeight = computeTableTagWeight(tagDef.getName());
					return topStacktableTagWeight > currentTableTagWeight;
				}
				if (!elem.isImplied())
					return false; 
			}
			if (tagDef.getName().equalsIgnoreCase("table") && !elem.isImplied())
				return false;

			int catTag = HtmlParserUtil.getTagCategory(getDocument(), tagDef.getName(), elem.getTagPrefix());
			if (!elem.isImplied() && (catTag == 5 || catTag == HtmlParserUtil.UNKNOWN_CATEGORY))
				return false;

			elem = elem.getParent();
			tagDef = elem.getTagDefinition();
			assert elem != null;
		}
		return true;
	}
	
	/**
	 * Implies end element up to the a tag element with a specified tag name and tag prefix is found, then pop all those elements from stack.
	 * @param prefix The tag prefix.
	 * @param tagName The tag name.
	 */
	private void implyEndAndPopElemenstUpTo(String prefix, String tagName) {
		List list = getElemStack();
		if (list == null)
			return;
		
		// Every element above the match gets an implied end tag. The match itself is popped
		// without one, since the caller appends the real end tag.
		DocumentElement elem = getOpenedElement();
		TagDefinition tagDef = elem.getTagDefinition();

		while (elem.getType() == DocumentElement.TAG_ELEMENT && tagDef != null 
				&& (!ObjectUtil.equalObjects(elem.getTagPrefix(), prefix) || 
					!tagDef.getName().equalsIgnoreCase(tagName))
		) {
			implyEndTopElement();
			// Stops if the top didn't change, so the loop can't run forever.
			if (elem == getOpenedElement())
				break;
			elem = getOpenedElement();
			tagDef = elem.getTagDefinition();
		}
		
		// now pop the matching start element
		if (elem.getType() == DocumentElement.TAG_ELEMENT &&
			ObjectUtil.equalObjects(elem.getTagPrefix(), prefix) &&
			ObjectUtil.equalObjects(elem.getTagPrefix(), prefix) &&
			elem.getTagDefinition().getName().equalsIgnoreCase(tagName)
		) {
			popElement();
		}
	}

    @Override
    protected DocumentElement doHandleEndTag(String prefix, String tagName, int offset, int len) {
		// Implied end tags created while closing share this offset.
		mCurrentImplyOffset = offset;
		DocumentElement elem = createTagElement(4, prefix, tagName, offset, len, false);
        
        DocumentElement tagElem = getOpenedElement();
        boolean isTag = tagElem.getType() == DocumentElement.TAG_ELEMENT;
        boolean isSameTag = isTag && ElementUtil.isSameTag(tagElem, prefix, tagName);
        
		// A mismatched end tag closes elements only if its start tag is open. Prefixed ones close
		// unconditionally; unprefixed ones close only when canImplyEndUpTo allows. Otherwise
		// nothing is popped.
		if (isTag && !isSameTag) {
			boolean hasSameInStack = hasTagElemInStack(prefix, tagName);
			if (hasSameInStack && (prefix != null || canImplyEndUpTo(prefix, tagName))) 
				implyEndAndPopElemenstUpTo(prefix, tagName);
		}
		else if (isSameTag) {
			popElement();
		}
	        
		// Appended after popping, so the end tag follows its start element as a sibling; an
		// unmatched one lands in the current top.
		DocumentElement parentElem = getOpenedElement();
		parentElem.appendChild(elem);
		
		// Only an unprefixed "body" end tag leaves the body.
		if (mInBody && prefix == null)
			mInBody = !tagName.equalsIgnoreCase("body");
		
		return elem;
	}
	
	@Override
	public void setImplyTags(boolean imply) {
		mImplyTags = imply;
	}

	@Override
	public void startDocument() {
		super.startDocument();
		
		// Non-Html documents start with implying off; a later setImplyTags call can turn it back
		// on.
		mIsHtml = getDocument().getMetaData().isHtml();
		if (!mIsHtml)
			mImplyTags = false;
	}

	@Override
	public boolean endDocument() {
		// Implied end tags at document end are placed where the current top element ends.
		mCurrentImplyOffset = getOpenedElement().getModelOffset() + 
							  getOpenedElement().getTotalModelLength();
	
		endTextElement();
		
		DocumentElement lastElem = getOpenedElement();
		while(getOpenedElement() != getRootElement()) {
			implyEndTopElement();
			if (lastElem == getOpenedElement())
				break;
		}
		
		// A body is implied only after every element is closed, and only if no own body was
		// parsed.
		if (!mHasBody && mImplyTags) {
			implyBody();	
		}
		
		return super.endDocument();
	}

	/**
	 * Returns the variation that the prefix's tag library computes from the attributes. Falls back
	 * to the tag name when there is no binding, definition, mapper or variation.
	 */
	private String getTagVariation(String tagName, String prefix, Map attributes) {
		
		TagLibBinding tlb = DocumentUtil.getTagLibBinding(getDocument(), prefix);
		if (tlb != null) {
			TagDefinition td = tlb.getTagLibrary().getTagDefinition(tagName);
			if (td != null) {
				TagVariationMapper tvm = td.getVariationMapper();
				if (tvm != null) {
					String variationName = tvm.computeVariationName(tagName, attributes);
					if (variationName != null)
						return variationName;
				}
			}
		}
		return tagName;
	}
	
	private void implyBody() {
		DocumentElement rootElem = getRootElement();
		if (mhtmtElement != null)
			rootElem = mhtmtElement;
		
		// The body starts after the model length of the html element, or of the root when no html
		// element was parsed.
		int bodyOffset = rootElem.getModelOffset() + rootElem.getModelLength();
		
		DocumentElement bodyElem = createTagElement(3, 
				   				   null, 
				   				   "body", 
				   				   bodyOffset, 
				   				   0,
				   				   true
		);
		
		// Children move before the end offset is computed, so the body's total length covers them.
		DocModifierUtil.moveElemChildren(rootElem, bodyElem, null);
		
		int offsetEnd = bodyElem.getModelOffset() + bodyElem.getTotalModelLength();
		
		DocumentElement endBodyElem = createTagElement(4, 
				   				   null, 
				   				   "body", 
				   				   offsetEnd, 
				   				   0,
				   				   true
		);
		
		rootElem.appendChild(bodyElem);
		rootElem.appendChild(endBodyElem);
	}

	/**
	 * Binds tag libraries for the xml name spaces declared in the attributes. A name space with a
	 * registered tag library URL is bound to its prefix. Otherwise only prefixed name spaces are
	 * considered, plus, in non-Html documents, ones with a schema location.
	 */
	protected void addTagLibsFromNameSpace(String tagName, Map attributes) {
		String docType = getDocument().getMetaData().getDocumentType();
		WebAppTagLibHandler tlHandler = getDocument().getWebApp().getTagLibHandler();
		XmlNameSpaceParser nsParser = new XmlNameSpaceParser(attributes);
		Iterator iter = nsParser.getNameSpaces().iterator();
		while(iter.hasNext()) {
			String nameSpace = (String) iter.next();
			assert nameSpace != null;
			if (nameSpace == null)
				continue;
			String prefix = nsParser.getPrefix(nameSpace);
			String schemaLocation = nsParser.getSchemaLocation(nameSpace);
			URL url = tlHandler.getTagLibUrlFromNameSpace(docType, nameSpace, schemaLocation);
			if (url != null) {
				addTagLib(url, prefix);
			}
			else if (prefix != null || (!mIsHtml && schemaLocation != null)) {
				if (schemaLocation != null) {
					try {
						// The schema location is used as the library URL; a malformed one binds
						// nothing.
						addTagLib(new URL(schemaLocation), prefix);
					} catch (MalformedURLException ex) {
						// nothing to do.
					}
				}		
				else if (DocumentUtil.getTagLibBinding(getDocument(), prefix) == null) {
					// A prefix with no URL gets the invalid tag library, unless it already has a
					// binding.
					TagLibrary tl = TagLibrary.getInvalidTagLibrary(getDocument());
					getDocument().addTagLibBinding(new TagLibBinding(tl, prefix));
				}
			}
		}
	}

	/**
	 * Loads the library and binds it to the prefix; parsing goes on when loading fails.
	 */
	protected void addTagLib(URL tlUrl, String prefix) {
		Document doc = getDocument();
		try {
			TagLibrary tl = TagLibrary.getTagLibrary(tlUrl, doc);
			doc.addTagLibBinding(new TagLibBinding(tl, prefix));
		}
		catch (ConfigException ex) {
			// the tag library is not bound if it can't be loaded.
		}
	}
}
