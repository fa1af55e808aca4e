package com.m7.wide.mldoc.css.internal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All style rules belonging
 * to a DocumentStyle.
 */
class DocumentStyleData {
  /**
   * Lowercased tag name to either a read-only CssStyle or an int[] of candidate rule indexes. A
   * stored null means no candidates.
   */
  Map mTagsMap = new HashMap();
  SelectorStyleRule[] mStyleRules;
  List mAnonymousClassRules;
}
