/*
 * Builds and queries cascaded CSS styles for document elements from an ordered list of style
 * sheets. The sheets are flattened into one array of selector rules with frozen read-only styles,
 * and each sheet's imports are loaded before the sheet itself. This DocumentStyleData is built
 * lazily. When every sheet has a URL, it is shared across instances through a static cache keyed
 * by the sheet list. For each tag name the data caches either a finished style, when the result
 * cannot differ between elements of that tag, or the indexes of candidate rules that must be
 * rematched per element.
 */
package com.m7.wide.mldoc.css.internal;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.css.CssException;
import com.m7.wide.mldoc.css.CssParseUtil;
import com.m7.wide.mldoc.css.CssProperty;
import com.m7.wide.mldoc.css.CssStyle;
import com.m7.wide.mldoc.css.DocumentStyle;
import com.m7.wide.mldoc.css.StringValue;
import com.m7.wide.mldoc.css.StyleSheet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.CombinatorCondition;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.ElementSelector;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SelectorList;

public class DocumentStyleImpl implements DocumentStyle {
  
  public DocumentStyleImpl() {
  }

  /**
   * Adding a sheet that is already present does nothing; otherwise the built data is dropped so
   * the next query rebuilds it.
   */
  public void addStyleSheet(StyleSheet ss) {
    if (mStyleSheets.contains(ss)) {
      return;
    }
    mStyleSheets.add(ss);
    invalidateData();
  }

  public void removeStyleSheet(StyleSheet ss) {
    mStyleSheets.remove(ss);
    invalidateData();
  }

  public List<StyleSheet> getStyleSheets() {
    return mStyleSheets;
  }

  /**
   * Removes every shared cache entry whose sheet list contains the changed sheet, so a later
   * lookup rebuilds from the sheets. It holds the same class lock that getData takes around the
   * cache.
   */
  public static synchronized void styleSheetChanged(StyleSheet ss) {
    for (Iterator iter = mDataCache.keySet().iterator();iter.hasNext();){
      List ssList = (List)iter.next();
      if (ssList.contains(ss)) iter.remove();
    }
  }

  /**
   * Returns null for an element that has no tag definition.
   */
  public CssStyle getElemCascadeStyle(DocumentElement element) {
    TagDefinition td = element.getTagDefinition();
    if (td == null) {
      return null;
    }
    DocumentStyleData data = getData();
    String tagName = td.getVariationName().toLowerCase();
    Map tagsMap = data.mTagsMap;
    Object tagCacheValue = null;
    // containsKey is used instead of a null get because a cached null is a valid value, meaning no
    // non-anonymous rule was a candidate for the tag.
    if (tagsMap.containsKey(tagName)) {
      tagCacheValue = tagsMap.get(tagName);
    } else {
      tagCacheValue = computeTagELemCacheValue(element);
      tagsMap.put(tagName, tagCacheValue);
    }
    // A finished style is shared by every element of the tag. Otherwise the value is an int[] of
    // candidate rules, or null, and is rematched against this element; a null array still lets
    // anonymous class rules match.
    if (tagCacheValue instanceof CssStyle) {
      return (CssStyle)tagCacheValue;
    }
    int[] rulesIndex = (int[])tagCacheValue;
    return getTagElemCascadeStyle(element, rulesIndex);
  }

  /**
   * Maps each class name usable on the tag to the style of the rule naming it; when several rules
   * name the same class, the later rule's style stays in the map.
   */
  public Map getPossibleStyleClasses(String tagName) {
    DocumentStyleData data = getData();
    Map map = new HashMap();
    SelectorStyleRule[] styleRules = data.mStyleRules;
    for (int i = 0, count = styleRules.length; i < count; i++) {
      String className = getPossibleStyleClassName(tagName,
                                                   styleRules[i].mSelector);
      // The universal class name is left out.
      if (className != null && !className.equals("*")) {
        map.put(className, styleRules[i].mStyle);
      }
    }
    return map;
  }

  /**
   * Returns the style of the first rule whose whole selector text equals the tag name ignoring
   * case, or null if none does.
   */
  public CssStyle getTagCssStyle(String tagName) {
    DocumentStyleData data = getData();
    SelectorStyleRule[] styleRules = data.mStyleRules;
    for (int i = 0, count = styleRules.length; i < count; i++) {
      if (tagName.equalsIgnoreCase(styleRules[i].mSelector.toString())) {
        return styleRules[i].mStyle;
      }
    }
    return null;
  }

  /**
   * Collects matching rules, first from the candidate list and then from anonymous class rules, up
   * to MAX_MATCHED_RULES in all, and merges their styles in cascade order.
   */
  private CssStyle getTagElemCascadeStyle(DocumentElement element,
                                          int[] rulesIndexs) {
    DocumentStyleData data = getData();
    int countMatch = 0;
    if (rulesIndexs != null) {
      for (int i = 0, count = rulesIndexs.length; i < count; i++) {
        int ruleIndex = rulesIndexs[i];
        SelectorStyleRule rule = data.mStyleRules[ruleIndex];
        if (mSelectorMatcher.matchSelector(element, rule.mSelector)) {
          // Each entry packs the specificity into the high bits and the rule index into the low
          // 16, so one sort orders by specificity and then by rule index. For example, specificity
          // 1 at rule 5 gives 65541, and 65541 & 0xFFFF gives 5 back. Decoding needs indexes below
          // 65536.
          mMatchedSpecifity[countMatch] = 
                (mSelectorMatcher.getSpecifity() << 16) + ruleIndex;
          if (++countMatch == MAX_MATCHED_RULES) {
            break;
          }
        }
      }
    }
    // Anonymous class rules are matched here, per element, against the element's style class,
    // because computeTagELemCacheValue leaves them out.
    if (data.mAnonymousClassRules != null && countMatch < MAX_MATCHED_RULES) {
      String elemStyleClass = SelectorMatcher.getElemStyleClass(element);
      if (elemStyleClass != null) {
        for (int i = 0, count = data.mAnonymousClassRules.size();
             i < count; i++) {
          AnonymousClassData acd = 
                (AnonymousClassData)data.mAnonymousClassRules.get(i);
          if (SelectorMatcher.matchClassCondition(elemStyleClass,
                                                  acd.mClassName)) {
            mMatchedSpecifity[countMatch] = 
                  (SelectorMatcher.getAnonymousClassSpecifity() << 16) +
                  acd.mRuleIndex;
            if (++countMatch == MAX_MATCHED_RULES) {
              break;
            }
          }
        }
      }
    }
    // With a single match, that rule's read-only style is returned as is, without a copy.
    if (countMatch == 0) {
      return null;
    } else if (countMatch == 1) {
      int ruleIndex = mMatchedSpecifity[0] & 0xFFFF;
      return data.mStyleRules[ruleIndex].mStyle;
    }
    CssStyle result = new CssStyle();
    // Ascending order applies lower specificity and earlier rules first, so the later
    // setAllProperties calls from more specific or later rules override them.
    Arrays.sort(mMatchedSpecifity, 0, countMatch);
    for (int i = 0; i < countMatch; i++) {
      int ruleIndex = mMatchedSpecifity[i] & 0xFFFF;
      CssStyle style = data.mStyleRules[ruleIndex].mStyle;
      result.setAllProperties(style);
    }
    return result;
  }

  //if context sensitive or anonymous class rules exist, value is int[] of candidate rules' indexes,
  //otherwise the read-only cascaded style
  private Object computeTagELemCacheValue(DocumentElement element) {
    // Rules are scanned in order, and collection stops at MAX_MATCHED_RULES candidates.
    DocumentStyleData data = getData();
    SelectorStyleRule[] rules = data.mStyleRules;
    int countMatch = 0;
    boolean isContextSensitive = false;
    for (int i = 0, count = rules.length; i < count; i++) {
      SelectorStyleRule rule = rules[i];
      // Anonymous class rules are matched per element in getTagElemCascadeStyle instead.
      if (rule.mIsAnonymousClassRule) continue;
      boolean isMatch = mSelectorMatcher.matchSelector(element, rule.mSelector);
      boolean isSelectorContextSensitive = mSelectorMatcher.isContextSensitive();
      if (isSelectorContextSensitive) {
        isContextSensitive = true;
      }
      // A context-sensitive selector is kept even when it fails here, because its result may
      // differ for another element with the same tag.
      if (isMatch || isSelectorContextSensitive) {
        mMatchedIndexes[countMatch] = i;
        if (++countMatch == MAX_MATCHED_RULES) {
          break;
        }
      }
    }
    if (countMatch == 0) {
      return null;
    } 
   
    int[] rulesIndex = new int[countMatch];
    System.arraycopy(mMatchedIndexes, 0, rulesIndex, 0, countMatch);
    // Only when no candidate depends on context and no anonymous class rule exists is the cascade
    // the same for every element of the tag, so it is computed once and frozen.
    if (isContextSensitive || data.mAnonymousClassRules != null) {
      return rulesIndex;
    }
    CssStyle result = getTagElemCascadeStyle(element, rulesIndex);
    result.setReadOnly();
    return result;
  }

  /**
   * Returns the instance's own data if set, else a shared copy from the static cache, else newly
   * built data.
   */
  private synchronized DocumentStyleData getData() {
    if (mData != null) {
      return mData;
    }
    boolean hasLocalStyles = false;
    for (int i = 0, count = mStyleSheets.size(); i < count; i++) {
      // A sheet without a URL counts as local, and any local sheet keeps the data out of the
      // shared cache.
      if (mStyleSheets.get(i).getUrl() == null) {
        hasLocalStyles = true;
        break;
      }
    }
    List hashKey = null;
    if (!hasLocalStyles) {
      DocumentStyleData data;
      synchronized (DocumentStyleImpl.class) {
        // The lookup relies on List equality, so it finds data built by another instance that has
        // the same sheets in the same order.
        data = (DocumentStyleData)mDataCache.get(mStyleSheets);
      }
      if (data != null) {
        mData = data;
        return mData;
      }
      // The key is a copy, so later changes to mStyleSheets leave the stored key unchanged.
      hashKey = new ArrayList(mStyleSheets);
    }
    mData = new DocumentStyleData();
    computeStyles(mData);
    if (hashKey != null) {
      synchronized (DocumentStyleImpl.class) {
        mDataCache.put(hashKey, mData);
      }
    }
    return mData;
  }

  private synchronized void invalidateData() {
    mData = null;
  }

  /**
   * Flattens all sheets into rulesList, then freezes each rule's style and records each rule whose
   * selector is a bare class, with no element name, as an anonymous class rule with its index.
   */
  private void computeStyles(DocumentStyleData data) {
  List rulesList = new ArrayList(64);
  //Map: selector.toString() -> SelectorStyleRule, and each sheet whose imports are loading to itself
  Map loadedRules = new HashMap();
  for (int i = 0, count = mStyleSheets.size(); i < count; i++) {
    StyleSheet ss = mStyleSheets.get(i);
    computeStyles(ss, rulesList, loadedRules);
  }
  int countRules = rulesList.size();
  SelectorStyleRule[] rules = new SelectorStyleRule[countRules];
  data.mStyleRules = rules;
  // Array order is load order: imported sheets' rules come before the importing sheet's rules, and
  // sheets keep their list order. This index breaks ties in the cascade.
  for (int i = 0; i < countRules; i++) {
    SelectorStyleRule sr = (SelectorStyleRule)rulesList.get(i);
    rules[i] = sr;
    sr.mStyle.setReadOnly();
    String anonymousClassName = getAnonymousClassName(sr.mSelector);
    if (anonymousClassName != null) {
      sr.mIsAnonymousClassRule = true;
      if (data.mAnonymousClassRules == null) {
        data.mAnonymousClassRules = new ArrayList();
      }
      data.mAnonymousClassRules.add(new AnonymousClassData(anonymousClassName, i));
    }
  }
}

  private void computeStyles(StyleSheet ss, List rulesList, Map loadedRules) {
    // The sheet stands in loadedRules while its imports load, so that sheets importing each other
    // stop at the sheet already being loaded.
    if (loadedRules.containsKey(ss)) {
      return;
    }
    loadedRules.put(ss, ss);
    List importedList = ss.getImportedStyleSheets();
    for (int i = 0, countImported = importedList.size();i < countImported; i++) {
      computeStyles((StyleSheet)importedList.get(i), rulesList, loadedRules);
    }
    // The sheet is removed after its imports, so a sheet reached again along another import path
    // loads again; rules with the same selector text then merge in addSelectorList.
    loadedRules.remove(ss);
    List ssStyleRules = ss.getStyleRules();
    for (int i = 0, countRules = ssStyleRules.size(); i < countRules; i++) {
      StyleSheet.StyleRule ssStyleRule = (StyleSheet.StyleRule)ssStyleRules.get(i);
      String selectorText = ssStyleRule.getSelectorText();
      SelectorList selectorList;
      try {
        selectorList = CssParseUtil.parseSelectors(selectorText);
      } catch (CssException ex) {
        // A rule whose selector text fails to parse is skipped.
        continue;
      }
      // Inheritance is resolved before this rule is added, so only rules loaded earlier can be
      // inherited from.
      CssStyle ssStyle = checkStyleInherit(ssStyleRule.getStyle(), loadedRules);
      addSelectorList(selectorList, ssStyle, rulesList, loadedRules);
    }
  }

  /**
   * Rules are keyed by lowercased selector text in loadedRules, so a repeated selector merges into
   * the first rule and keeps that rule's earlier position.
   */
  private void addSelectorList(SelectorList selectorList,
                               CssStyle style,
                               List rulesList, Map loadedRules) {
    for (int j = 0, countSelectors = selectorList.getLength();
         j < countSelectors; j++) {
      Selector selector = selectorList.item(j);
      String selectorText = selector.toString().toLowerCase();
      SelectorStyleRule sr = (SelectorStyleRule)loadedRules.get(selectorText);
      if (sr == null) {
        sr = new SelectorStyleRule(selector, style);
        rulesList.add(sr);
        loadedRules.put(selectorText, sr);
      } else {
        // A read-only style is cloned before merging, so the frozen style it came from is left
        // unchanged.
        if (sr.mStyle.isReadOnly()) {
          sr.mStyle = (CssStyle)sr.mStyle.clone();
        }
        sr.mStyle.setAllProperties(style);
      }
    }
  }

  /**
   * Applies the M7_INHERIT property: the named selector's current style is cloned, this rule's own
   * properties are laid over it, and the frozen result replaces the style. If no rule with that
   * selector has been loaded, the style stays as given.
   */
  private CssStyle checkStyleInherit(CssStyle style, Map loadedRules) {
    StringValue value = (StringValue)style.getPropertyValue(CssProperty.M7_INHERIT);
    if (value != null) {
      String inheritedSelector = value.getString();
      //currently only checking specifed selector.
      SelectorStyleRule sr = (SelectorStyleRule)loadedRules.get(inheritedSelector.toLowerCase());
      assert(sr != null);
      if (sr != null) {
        CssStyle newStyle = (CssStyle)sr.mStyle.clone();
        newStyle.setAllProperties(style);
        newStyle.setReadOnly();
        style = newStyle;
      }
    }
    return style;
  }


  /**
   * Accepts a class condition on an element selector whose name is the tag or is absent, and
   * returns the class value. For the tag a, a class combined with a pseudo-class is accepted as
   * well.
   */
  private String getPossibleStyleClassName(String tagName, Selector selector) {
    if (selector.getSelectorType() != Selector.SAC_CONDITIONAL_SELECTOR) {
      return null;
    }
    ConditionalSelector cs = (ConditionalSelector)selector;
    Condition condition = cs.getCondition();
    if (condition.getConditionType() == Condition.SAC_AND_CONDITION) {
      if (!tagName.equalsIgnoreCase("a")) {
        return null;
      }
      Condition secCond = ((CombinatorCondition)condition).getSecondCondition();
      if (secCond.getConditionType() != Condition.SAC_PSEUDO_CLASS_CONDITION){
        return null;
      }
      condition = ((CombinatorCondition)condition).getFirstCondition();
    }
    if (condition.getConditionType() != Condition.SAC_CLASS_CONDITION) {
      return null;
    }
    selector = cs.getSimpleSelector();
    if (selector.getSelectorType() != Selector.SAC_ELEMENT_NODE_SELECTOR) {
      return null;
    }
    String selectorElementName = ((ElementSelector)selector).getLocalName();
    // A null local name matches any tag.
    if (selectorElementName != null && !tagName.equalsIgnoreCase(selectorElementName)) {
      return null;
    }
    return ((AttributeCondition)condition).getValue();
  }

  /**
   * Returns the class of a selector that is only a class on an element selector with no local
   * name; otherwise returns null.
   */
  private static String getAnonymousClassName(Selector selector) {
    if (selector.getSelectorType() != Selector.SAC_CONDITIONAL_SELECTOR) {
      return null;
    }
    ConditionalSelector cs = (ConditionalSelector)selector;
    Condition condition = cs.getCondition();
    if (condition.getConditionType() != Condition.SAC_CLASS_CONDITION) {
      return null;
    }
    selector = cs.getSimpleSelector();
    if (selector.getSelectorType() != Selector.SAC_ELEMENT_NODE_SELECTOR) {
      return null;
    }
    String selectorElementName = ((ElementSelector)selector).getLocalName();
    if (selectorElementName != null) {
      return null;
    }
    return ((AttributeCondition)condition).getValue();
  }

  private List<StyleSheet> mStyleSheets = new ArrayList(3);
  private DocumentStyleData mData;
  /**
   * Caps the number of matches kept per element and per tag; further matches are ignored.
   */
  private static final int MAX_MATCHED_RULES = 32;
  /**
   * The matcher and the two arrays below are scratch space reused by each matching call on this
   * instance.
   */
  private SelectorMatcher mSelectorMatcher = new SelectorMatcher();
  private int[] mMatchedIndexes = new int[MAX_MATCHED_RULES];
  private int[] mMatchedSpecifity = new int[MAX_MATCHED_RULES];
  /**
   * Shared by all instances: maps copied sheet lists to the data built from them.
   */
  private static Map mDataCache = new HashMap();
}
