/*
 * Colours each whole style section range in the CSS selector style, with no document needed.
 */
package com.m7.wide.eclipse.source.syntaxhighlight;

import com.m7.wide.mldoc.assist.SyntaxHiliteStyles;

/**
 * Token scanner of the style sections ("mle-style") partitions.
 */
public class CssScanner extends MleTextScanner {
    public CssScanner() {
        super(null, SyntaxHiliteStyles.CSS_SELECTOR);
    }
}
