/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.m7.wide.mleditor.internal;

class ControlCharIterator$1 {}
