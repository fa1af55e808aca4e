/*
 * Pairs a class name with the index of its style rule.
 */
package com.m7.wide.mldoc.css.internal;

class AnonymousClassData {
  final String mClassName;
  final int mRuleIndex;

  AnonymousClassData(String className, int ruleIndex) {
    mClassName = className;
    mRuleIndex = ruleIndex;
  }
}
