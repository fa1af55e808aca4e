package com.m7.wide.jstudio.bind;

import com.m7.wide.mldoc.ElementFilter;
import com.m7.wide.webapp.ValueReference;

/**
 * A filter for browsing a variables tree
 */
public interface VariablesTreeFilter extends ElementFilter {
  
  /**
   * Tests whether the value reference is acceptable
   */
  public int acceptValueRef(ValueReference valRef);
  
}
