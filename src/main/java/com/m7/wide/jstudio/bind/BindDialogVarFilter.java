package com.m7.wide.jstudio.bind;

import com.m7.wide.webapp.ValueReference;

/**
 * A variables-tree filter that can also determine whether
 * a value-reference selection is valid
 */
public interface BindDialogVarFilter extends VariablesTreeFilter
{
   /**
    * @return whether a selected value reference is valid.
    */
   public boolean isValidSelection(ValueReference valRef);
}
