/*
 * Drives Eclipse syntax colouring for one partition type. setRange builds a source reader over the
 * range, asks getAssistant (which subclasses override) for a syntax hilite assistant and
 * initializes it with that reader. nextToken then pulls style names from the assistant and turns
 * each into a token coloured from the syntax style sheet. Tokens are cached by style name for all
 * scanners. Callers must call setRange first, then nextToken until EOF, reading the offset and
 * length after each token.
 */
package com.m7.wide.eclipse.source.syntaxhighlight;

import com.m7.wide.LogMgr;
import com.m7.wide.eclipse.source.EclipseDocSourceReader;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.assist.SyntaxHiliteAssistant;
import com.m7.wide.mldoc.assist.SyntaxHiliteStyles;
import com.m7.wide.mldoc.css.ColorValue;
import com.m7.wide.mldoc.css.CssStyle;
import com.m7.wide.mldoc.parser.SourceReader;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.ITokenScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.swt.graphics.Color;

/**
 * Token scanner of the "mle-text" partitions. It is also the base of the other
 * partition scanners: the styles of a range come from a syntax hilite assistant
 * and are coloured from the syntax style sheet.
 */
public class MleTextScanner implements ITokenScanner {
    /** One token per style name, shared by all scanners */
    private static Map sTokens = new HashMap();

    /**
     * Null for the plain, CSS, script and entity scanners; it is handed to the assistant on
     * initialize.
     */
    protected Document mWideDoc;
    /**
     * The style name the default assistant reports for the whole range.
     */
    private String mStyle;
    private SyntaxHiliteAssistant mAssistant;
    /**
     * Assistant offsets count from the range start, so this is added to give document offsets.
     */
    private int mRangeOffset;
    private int mTokenOffset;
    private int mTokenLength;

    public MleTextScanner() {
        this(null, SyntaxHiliteStyles.DEFAULT_STYLE);
    }

    protected MleTextScanner(Document doc, String style) {
        mWideDoc = doc;
        mStyle = style;
    }

    /**
     * Returns the assistant for the given range. By default the whole range gets
     * this scanner's style.
     */
    protected SyntaxHiliteAssistant getAssistant(SourceReader reader) {
        return new SyntaxHiliteAssistant() {
            public String getDefaultStyleName() {
                return mStyle;
            }
        };
    }

    public void setRange(IDocument document, int offset, int length) {
        mRangeOffset = offset;
        mTokenOffset = offset;
        mTokenLength = 0;
        SourceReader reader = new EclipseDocSourceReader(document, offset, length);
        // A new assistant for each range, so no state carries over between ranges.
        mAssistant = getAssistant(reader);
        mAssistant.initialize(mWideDoc, reader, false);
    }

    public IToken nextToken() {
        String style = mAssistant.getNextTokenStyle();
        if (style == null) {
            // EOF ends this range; the offset and length keep the last token's values.
            return Token.EOF;
        }
        // With a range at 100 and a style offset of 7, the token starts at 107 in the document.
        mTokenOffset = mRangeOffset + mAssistant.getStyleOffset();
        mTokenLength = mAssistant.getStyleLength();
        return getToken(style);
    }

    public int getTokenOffset() {
        return mTokenOffset;
    }

    public int getTokenLength() {
        return mTokenLength;
    }

    /**
     * The token of a style carries the colour the style sheet gives it, or none when
     * the style sheet lacks the style.
     */
    private static synchronized IToken getToken(String style) {
        // Synchronized because the map is static and shared by every scanner.
        IToken token = (IToken) sTokens.get(style);
        if (token == null) {
            Color color = null;
            try {
                CssStyle cssStyle = SyntaxHiliteStyles.getStyle(style);
                ColorValue value = (cssStyle == null) ? null : cssStyle.getColor();
                if (value != null) {
                    java.awt.Color c = value.getColor();
                    // Only red, green and blue are kept; the SWT colour is made with a null device
                    // and lives as long as the cached token.
                    color = new Color(null, c.getRed(), c.getGreen(), c.getBlue());
                }
            } catch (Throwable t) {
                LogMgr.getUnhandledExceptionLogger().error("no syntax style " + style, t);
            }
            token = new Token(new TextAttribute(color));
            // A colourless token is cached too, so a failing style is looked up and logged only
            // once.
            sTokens.put(style, token);
        }
        return token;
    }
}
