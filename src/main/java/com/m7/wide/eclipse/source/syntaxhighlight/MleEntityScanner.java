/*
 * Colours each whole entity range, such as "&amp;", in the special tags style.
 */
package com.m7.wide.eclipse.source.syntaxhighlight;

import com.m7.wide.mldoc.assist.SyntaxHiliteStyles;

/**
 * Token scanner of the entities ("mle-entity") partitions.
 */
public class MleEntityScanner extends MleTextScanner {
    public MleEntityScanner() {
        super(null, SyntaxHiliteStyles.SPECIAL_TAGS);
    }
}
