/*
 * Builds a display label for a document element from a rendering label template, taken from the
 * caller or else from the element's tag definition. getLabelText picks one of two template
 * syntaxes: ${tag.…} expressions or older {attribute} placeholders. It falls back to the prefixed
 * tag name when there is no template or the old syntax cannot be resolved. Both parsers fill
 * attribute placeholders through appendAttrValue, which tries |-separated alternatives and
 * optionally truncates.
 */
package com.m7.wide.tagedit.internal;

import com.m7.util.StringUtil;
import com.m7.wide.mldoc.AttrValueUtil;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;

import java.util.List;

public class TagLabel {
	
	public TagLabel(DocumentElement elem)  {
		this(elem, null);
	}
	
	
	public TagLabel(DocumentElement elem, String labelTempl)  {
		mElem = elem;
		if (labelTempl == null)
			labelTempl = mElem.getTagDefinition().getRenderingLabel();
		mLabelTempl = labelTempl;
	}
	
	
	public void setTruncate(boolean truncate) {
		mTruncate = truncate;
	}
	
	
	/**
	 * Any occurrence of ${tag. selects the new parser; only the old parser can return null, for an
	 * unclosed brace.
	 */
	public String getLabelText()  {
		String labelText = null;
		if (mLabelTempl != null) {
			if (mLabelTempl.indexOf("${tag.") >= 0) // new format
				labelText = parseLabelTemplate(mLabelTempl);
			else // old format
				labelText = parseOldLabelTemplate(mLabelTempl);
		}
		
		if (labelText == null) {
			// no label template or it could not be resolved ->
			// use the tag name.
			labelText = getTagName(true);
		}
		return labelText;
	}
	
	
	/**
	 * Text before the first expression is dropped; text between and after expressions is kept. For
	 * x${tag.name}-${tag.attr.id} with name foo and attribute id 7: the match is at 1, x is
	 * skipped, foo appended, i becomes 11 then 12. The next match is at 13, so - then 7 are
	 * appended. i ends at 27, the length, so no tail is added: foo-7.
	 */
	private String parseLabelTemplate(String templ)  {
		StringBuffer buffer = new StringBuffer();
		int len = templ.length();
		
		int i;
		for (i = 0; i < len; i++) {
			int exprIndex = templ.indexOf(TAG_EXPR_PREFIX, i);
			if (exprIndex < 0)
				break;
			
			int closingIndex = templ.indexOf('}', exprIndex + TAG_EXPR_PREFIX.length());
			assert closingIndex >= 0;
			// If this stops the first expression, i is still 0 and the whole template is copied
			// unchanged.
			if (closingIndex < 0)
				break;
			
			// don't add a fixed prefix to the buffer.
			if (i != 0)
				buffer
					.append(templ.substring(i, exprIndex));
			
			String varStr
				= templ.substring(exprIndex + TAG_EXPR_PREFIX.length(),
								  closingIndex);
			if (varStr.equals("name"))
				buffer.append(getTagName(false));
			else if (varStr.equals("fullName"))
				buffer.append(getTagName(true));
			else if (varStr.equals("displayName"))
				buffer.append(mElem.getTagDefinition().getDisplayName());
			else if (varStr.startsWith(ATTR_EXPR)) {
				String attrName = varStr.substring(ATTR_EXPR.length());
				appendAttrValue(attrName, buffer);
			}
			else
				buffer //unknown expr: pass through
					.append(TAG_EXPR_PREFIX).append(varStr).append('}');
				
			// The loop increment then moves i just past the brace, where the next search and the
			// between-text start.
			i = closingIndex;
		}
		
		if (i != len) // writing the rest of the string
			buffer.append(templ.substring(i));
		
		return buffer.toString();
	}
	
	
	/**
	 * Characters outside braces are copied. {tag-name} gives the prefixed tag name and any other
	 * {x} goes through appendAttrValue, so {tag-name} = {id} gives h:foo = 7 for prefix h, name
	 * foo and id 7. An unclosed brace returns null, so getLabelText uses the tag name.
	 */
	private String parseOldLabelTemplate(String templ)  {
		int len = templ.length();
		StringBuffer buffer = new StringBuffer();
		
		for (int i = 0; i < len; i++) {
			char c = templ.charAt(i);
			if (c == '{') {
				int closingIndex = templ.indexOf('}', i + 1);
				assert closingIndex >= 0;
				
				if (closingIndex < 0)
					return null;
				
				String attrName = templ.substring(i + 1, closingIndex);
				if (attrName.equals(ATTR_TAG_NAME))
					buffer.append(getTagName(true));
				else
					appendAttrValue(attrName, buffer);
				i = closingIndex;
			}
			else
				buffer.append(c);
		}
		
		return buffer.toString();
	}
	
	
	private String getTagName(boolean withPrefix) {
		String name =  mElem.getTagDefinition().getName();
		String prefix = mElem.getTagPrefix();
		if (prefix != null && withPrefix)
			return prefix + ':' + name;
		else
			return name;
	}
	
	
	private void appendAttrValue(String namePattern, StringBuffer buffer)  {
		// get alternatives: separated by ATTR_NAME_SEP:
		List attrNames = StringUtil.strToList(namePattern, ATTR_NAME_SEP);
		int count = attrNames.size();
		for (int i = 0; i < count; i++) {
			String val = null;
			String attrName = (String) attrNames.get(i);
			
			if (attrName.charAt(0) == NESTED_TAG_CHAR) {
				// get text of nested tag
				String nestedTagName = attrName.substring(1);
				if (nestedTagName.length() == 0) // anonymous enclosed
					val = ElementUtil.getTagText((TagElem) mElem);
				else // nested tag by name
					val = ElementUtil.getTagText(nestedTagName, (TagElem) mElem);
			}
			else { // 'normal' attribute
				val = AttrValueUtil.getAttrValueText(mElem.getAttributeValue(attrName), mElem);
			}
			
			if (val == null) 
				continue; // try next alternative
			
			if (mTruncate) 
				val = StringUtil.truncate(val, LABEL_MAX_LENGTH);
			
			buffer.append(val);
			break;
		}
	}
	
	// fields
	
	/** The elem whose tag binding is to be rendered. */
	private DocumentElement mElem;

	/** The tag binding rendering label template. */
	private String mLabelTempl;
	
	/** Truncate binding labels if they exceed LABEL_MAX_LENGTH */
	private boolean mTruncate = true;
	
	// label template parsing constants
	
	private static final String TAG_EXPR_PREFIX = "${tag.";
	
	private static final String ATTR_EXPR = "attr.";
	
	private static final String ATTR_TAG_NAME = "tag-name";
	
	/**
	 * Length passed to StringUtil.truncate when mTruncate is set.
	 */
	private static final int LABEL_MAX_LENGTH = 36;
	
	private static final char ATTR_NAME_SEP = '|';
	private static final char NESTED_TAG_CHAR = '@';
	
}
