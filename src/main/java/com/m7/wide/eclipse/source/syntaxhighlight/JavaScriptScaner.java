/*
 * Colours each whole script section range in the JavaScript keyword style, with no document
 * needed.
 */
package com.m7.wide.eclipse.source.syntaxhighlight;

import com.m7.wide.mldoc.assist.SyntaxHiliteStyles;

/**
 * Token scanner of the script sections ("mle-javascript") partitions.
 */
public class JavaScriptScaner extends MleTextScanner {
    public JavaScriptScaner() {
        super(null, SyntaxHiliteStyles.JS_KEYWORD);
    }
}
