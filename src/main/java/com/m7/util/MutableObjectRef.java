/*
 * Holds one replaceable object reference, null until set.
 */
package com.m7.util;

public class MutableObjectRef
{
  public MutableObjectRef() {}
  public MutableObjectRef(Object o) { mObject = o; }
  public void setObject(Object o) { mObject = o; }
  public Object getObject() { return mObject; }

  private Object mObject;
}
