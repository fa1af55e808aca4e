/*
 * Decides whether a SAC selector matches a document element and tallies CSS specificity along the
 * way. matchSelector resets the tallies, then recurses by selector type, checking a simple
 * selector before its condition or its ancestors, and each matched element name, class or id
 * raises a counter. The counters and the context flag are instance state, so the getters describe
 * only the latest matchSelector call and calls on one matcher must not overlap.
 */
package com.m7.wide.mldoc.css.internal;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagDefinition;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.CombinatorCondition;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.DescendantSelector;
import org.w3c.css.sac.ElementSelector;
import org.w3c.css.sac.Selector;

public class SelectorMatcher
{
	private int mCountIdAttributes;
	private int mCountAttributesAndClasses;
	private int mCountElements;
	/**
	 * Set once the selector has a condition or an ancestor part, so the result depends on more
	 * than the element's name.
	 */
	private boolean mIsContextSensitive;
	/**
	 * When non-null, it is used instead of the element's class attribute for every class
	 * condition; clear leaves it in place across matches.
	 */
	private String mClassName;

	private static final String CLASS_ATTR = "class";
	private static final String ALT_CLASS_ATTR = "styleClass";
	private static final String ID_ATTR = "id";
	private static final String ALT_ID_ATTR = "styleId";

	private static final String PSEUDO_LINK = "link";

	static final String A_TAG = "a";

	/**
	 * Weights for getSpecifity: an id counts 100, a class 10 and an element name 1.
	 */
	private static final int ID_SPECIFITY = 100;

	private static final int ATTR_SPECIFITY = 10;

	public SelectorMatcher()
	{
	}

	public void setStyleClassName(String className)
	{
		mClassName = className;
	}

	public boolean matchSelector(DocumentElement element,
			Selector selector)
	{
		// Without this reset the counters of the previous match would add into this one.
		clear();
		return matchSelectorInternal(element, selector);
	}

	private boolean matchSelectorInternal(DocumentElement element, Selector selector)
	{
		switch (selector.getSelectorType())
		{
		case Selector.SAC_CONDITIONAL_SELECTOR:
			return matchConditionalSelector(element, (ConditionalSelector)selector);

		case Selector.SAC_ELEMENT_NODE_SELECTOR:
			return matchElementSelector(element, (ElementSelector)selector);

		case Selector.SAC_CHILD_SELECTOR:
			return matchDescendantSelector(element, (DescendantSelector)selector, false);

		case Selector.SAC_DESCENDANT_SELECTOR:
			return matchDescendantSelector(element, (DescendantSelector)selector, true);

		default:
			return false;
		}
	}

	public int getSpecifity()
	{
		// For example, #main div.note counts one id, one class and one element name: 1*100 + 1*10
		// + 1 = 111.
		return mCountIdAttributes * ID_SPECIFITY + mCountAttributesAndClasses * ATTR_SPECIFITY +
			mCountElements;
	}

	public boolean isContextSensitive()
	{
		return mIsContextSensitive;
	}

	public static String getElemStyleClass(DocumentElement element)
	{
		// The class attribute wins, styleClass is read only when class is absent, and null comes
		// back when neither is set.
		String s = ElementUtil.getFixedAttrValue(element, CLASS_ATTR);
		if (s == null)
			s = ElementUtil.getFixedAttrValue(element, ALT_CLASS_ATTR);
		return s;
	}

	/**
	 * Splits the element's class list on whitespace and compares each entry ignoring case, so "big
	 * Red" matches "red"; "*" matches any element that has a class, but a null class never
	 * matches.
	 */
	public static boolean matchClassCondition(String elemStyleClass, String condStyleClass)
	{
		if (elemStyleClass == null)
			return false;

		if ("*".equals(condStyleClass))
			return true;

		for (String c : elemStyleClass.trim().split("\\s+"))
			if (c.equalsIgnoreCase(condStyleClass))
				return true;
		return false;
	}

	public static int getAnonymousClassSpecifity()
	{
		return ATTR_SPECIFITY;
	}

	private boolean matchElementSelector(DocumentElement element,
			ElementSelector selector)
	{
		// A null local name stands for the universal selector, which matches any element and adds
		// nothing to the counts.
		String selectorElementName = selector.getLocalName();
		if (selectorElementName == null)
			return true;

		TagDefinition td = element.getTagDefinition();
		boolean b = td.getVariationName().equalsIgnoreCase(selectorElementName);
		if (b)
			mCountElements++;
		return b;			
	}

	private boolean matchDescendantSelector(DocumentElement element,
			DescendantSelector selector, boolean anyAncestor)
	{
		if (!matchSelectorInternal(element, selector.getSimpleSelector()))
			return false;

		mIsContextSensitive = true;

		Selector ancestorSelector = selector.getAncestorSelector();

		DocumentElement parent = element.getParent();
		while (parent != null)
		{
			// Parents that are not tag elements are skipped and never count as the nearest
			// ancestor for a child selector.
			if (parent.getType() == DocumentElement.TAG_ELEMENT)
			{
				// The counters are saved so a failed ancestor attempt leaves no specificity
				// behind, while a successful one keeps what it added.
				int ids = mCountIdAttributes, attrs = mCountAttributesAndClasses, elems = mCountElements;
				if (matchSelectorInternal(parent, ancestorSelector))
					return true;
				mCountIdAttributes = ids;
				mCountAttributesAndClasses = attrs;
				mCountElements = elems;
				// A child selector tries only the nearest tag ancestor; a descendant selector
				// keeps walking up to the root.
				if (!anyAncestor)
					return false;
			}
			parent = parent.getParent();
		}
		return false;
	}

	private boolean matchConditionalSelector(DocumentElement element,
			ConditionalSelector selector)
	{
		if (!matchSelectorInternal(element, selector.getSimpleSelector()))
			return false;

		mIsContextSensitive = true;

		return matchCondition(element, selector.getCondition());
	}

	private boolean matchCondition(DocumentElement element, org.w3c.css.sac.Condition condition)
	{
		switch (condition.getConditionType())
		{
		case Condition.SAC_CLASS_CONDITION:
			return matchClassCondition(element, (AttributeCondition)condition);

		case Condition.SAC_ID_CONDITION:
			return matchIdCondition(element, (AttributeCondition)condition);

		case Condition.SAC_ATTRIBUTE_CONDITION:
			return matchAttributeCondition(element, (AttributeCondition)condition);

		case Condition.SAC_PSEUDO_CLASS_CONDITION:
			return matchPseudoClassCondition(element, (AttributeCondition)condition);

		case Condition.SAC_AND_CONDITION:
			// Both operators short-circuit: in an and, a failing first condition skips the second;
			// in an or, a matching first condition means the second is neither tested nor counted.
			return matchCondition(element, ((CombinatorCondition)condition).getFirstCondition()) &&
				matchCondition(element, ((CombinatorCondition)condition).getSecondCondition());

		case Condition.SAC_OR_CONDITION:
			return matchCondition(element, ((CombinatorCondition)condition).getFirstCondition()) ||
				matchCondition(element, ((CombinatorCondition)condition).getSecondCondition());

		default:
			return false;
		}
	}

	private boolean matchClassCondition(DocumentElement element,
			AttributeCondition condition)
	{
		String className = mClassName != null ? mClassName : getElemStyleClass(element);

		boolean b = matchClassCondition(className, condition.getValue());
		if (b)
			mCountAttributesAndClasses++;

		return b;
	}

	private boolean matchIdCondition(DocumentElement element, AttributeCondition condition)
	{
		// id is read first, then styleId; the comparison ignores case and a match counts 100.
		String elementValue = ElementUtil.getFixedAttrValue(element, ID_ATTR);
		if (elementValue == null)
			elementValue = ElementUtil.getFixedAttrValue(element, ALT_ID_ATTR);

		if (elementValue == null)
			return false;

		boolean b = elementValue.equalsIgnoreCase(condition.getValue());
		if (b)
			mCountIdAttributes++;
		return b;
	}

	private boolean matchAttributeCondition(DocumentElement element,
			AttributeCondition condition)
	{
		String attrName = condition.getLocalName();
		// A condition without an attribute name matches any element that has attributes at all.
		if (attrName == null)
			return element.hasAttributes();

		AttributeValue elementValue = element.getAttributeValue(attrName);
		if (elementValue == null)
			return false;

		String conditionValue = condition.getValue();
		// A condition with no value only requires the attribute to be present; otherwise the
		// values are compared ignoring case, and attribute matches add nothing to the counters.
		if (conditionValue == null)
			return true;

		return conditionValue.equalsIgnoreCase(elementValue.getString());
	}

	private boolean matchPseudoClassCondition(DocumentElement element,
			AttributeCondition condition)
	{
		String conditionValue = condition.getValue();
		// Only the link pseudo-class is recognized, and it matches tags whose definition name is
		// a, using the name rather than the variation name that element selectors use.
		if (!conditionValue.equalsIgnoreCase(PSEUDO_LINK))
			return false;

		TagDefinition td = element.getTagDefinition();
		return td.getName().equalsIgnoreCase(A_TAG);
	}

	private void clear()
	{
		mCountIdAttributes = 0;
		mCountAttributesAndClasses = 0;
		mCountElements = 0;
		mIsContextSensitive = false;
	}
}
