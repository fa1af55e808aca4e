/*
 * Colours tag partitions by handing each range to a new document syntax hilite assistant, which
 * styles the parts of the tag.
 */
package com.m7.wide.eclipse.source.syntaxhighlight;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.assist.DocSyntaxHiliteAssistant;
import com.m7.wide.mldoc.assist.SyntaxHiliteAssistant;
import com.m7.wide.mldoc.parser.SourceReader;

/**
 * Token scanner of the "mle-tag" partitions: prefix, name, attributes and
 * values of a tag, as the document's tag scanner reads them.
 */
public class MleTagScanner extends MleTextScanner {
    public MleTagScanner(Document doc) {
        // No style is given, as this scanner's getAssistant never returns the default one-style
        // assistant.
        super(doc, null);
    }

    protected SyntaxHiliteAssistant getAssistant(SourceReader reader) {
        return new DocSyntaxHiliteAssistant();
    }
}
