/*
 * Declares an empty package-private class with no members.
 */
package com.m7.wide.jstudio.bind;

class CheckedVariablesTree$1
{
}
