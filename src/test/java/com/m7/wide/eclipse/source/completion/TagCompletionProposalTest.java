/*
 * Applies TagCompletionProposal to a JFace Document. validate decides whether the proposal still
 * fits what was typed, apply replaces the typed prefix, and getSelection gives the caret position
 * afterwards.
 */
package com.m7.wide.eclipse.source.completion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.m7.wide.mldoc.assist.ContentAssistantProposal;

import org.eclipse.jface.text.Document;
import org.eclipse.swt.graphics.Point;
import org.junit.Test;

public class TagCompletionProposalTest {

    @Test
    public void replacesTheTypedPrefixAndPutsTheCaretWhereTheProposalSays() throws Exception {
        Document text = new Document("<body><ta</body>");
        // The proposal replaces 2 characters from offset 7, the ta after the <. With -1 where the
        // attribute proposal below passes 8, the caret ends after the whole name, at 7 + 5 = 12.
        TagCompletionProposal tag = new TagCompletionProposal(
                new ContentAssistantProposal("table", 7, 2, -1, null, "table", null, false), null, null, null, 1200);
        // At offset 9 the typed text is ta, a prefix of table, so the proposal holds; with an x
        // added the text reads tax and the proposal does not.
        assertTrue(tag.validate(text, 9, null));
        text.replace(9, 0, "x");
        assertFalse(tag.validate(text, 10, null));
        // The x is removed again, so apply sees the original ta.
        text.replace(9, 1, "");

        tag.apply(text);
        assertEquals("<body><table</body>", text.get());
        assertEquals(new Point(12, 0), tag.getSelection(text));

        // an attribute with its quotes: the caret goes between them
        TagCompletionProposal attr = new TagCompletionProposal(
                new ContentAssistantProposal("border=\"\"", 13, 0, 8, null, "border", null, true), null, null, null, 900);
        text.replace(12, 0, " ");
        // Nothing is replaced at 13, just after the typed space, and the caret goes 8 characters
        // into border="", at 13 + 8 = 21, between the quotes.
        attr.apply(text);
        assertEquals("<body><table border=\"\"</body>", text.get());
        assertEquals(new Point(21, 0), attr.getSelection(text));
    }
}
