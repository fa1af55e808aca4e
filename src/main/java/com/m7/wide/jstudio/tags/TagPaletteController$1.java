/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.m7.wide.jstudio.tags;

class TagPaletteController$1 {
}
