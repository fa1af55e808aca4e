/*
 * Colours server script ranges with the syntax assistant of the scripting handler found for the
 * range and the document, and falls back to one uniform language script style.
 */
package com.m7.wide.eclipse.source.syntaxhighlight;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.assist.DocumentScriptingHandler;
import com.m7.wide.mldoc.assist.SyntaxHiliteAssistant;
import com.m7.wide.mldoc.assist.SyntaxHiliteStyles;
import com.m7.wide.mldoc.parser.Scanner;
import com.m7.wide.mldoc.parser.SourceReader;

/**
 * Token scanner of the "mle-language-script" partitions: the scripting handler
 * of the script supplies the styles, else the script gets the language script
 * style.
 */
public class LanguageScriptScanner extends MleTextScanner {
    public LanguageScriptScanner(Document doc) {
        super(doc, SyntaxHiliteStyles.LANGSCRIPT);
    }

    protected SyntaxHiliteAssistant getAssistant(SourceReader reader) {
        // Needs the document given to the constructor; the handler is looked up from this range's
        // reader together with that document.
        DocumentScriptingHandler handler = Scanner.getScriptHandler(reader, mWideDoc);
        SyntaxHiliteAssistant assistant = (handler == null) ? null : handler.getSyntaxAssistant();
        // A missing handler and a handler without an assistant both end on the base assistant,
        // which gives the whole range one style.
        return (assistant != null) ? assistant : super.getAssistant(reader);
    }
}
