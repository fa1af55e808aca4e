/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.m7.wide.mldoc;

class TagLibrary$1 {

}
