package com.m7.wide.mldoc.elemkit;

import com.m7.wide.webapp.Variable;

/**
 * Implemented by elements declaring variables.
 */
public interface VarDeclarationElem
{
    /**
     * Callers pass i from 0 to getCountVariables() - 1.
     */
    public int getCountVariables();
    public Variable getVariable(int i);
}
