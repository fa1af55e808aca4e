/*
 * Interface for objects that update action states from a context object.
 */
package com.m7.wide.action;

public interface ActionStateComputer {

	public void computeActionStates (Object contextObj, ActionManager mgr);

}
