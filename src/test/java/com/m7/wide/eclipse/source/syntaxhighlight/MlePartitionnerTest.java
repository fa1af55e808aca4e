/*
 * Installs an MlePartitionner on a JFace Document and reads back the partitions it computes: tags,
 * text, entities and whole script sections each get their own content type. The partitioner is
 * connected and installed before any text is set.
 */
package com.m7.wide.eclipse.source.syntaxhighlight;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.ITypedRegion;
import org.junit.Test;

public class MlePartitionnerTest {

    private static List<String> partitions(Document text) {
        List<String> result = new ArrayList<String>();
        for (ITypedRegion r : text.getDocumentPartitioner().computePartitioning(0, text.getLength())) {
            // Each region is shown as its type plus the text it covers, so wrong bounds show up as
            // wrong text.
            result.add(r.getType() + " " + text.get().substring(r.getOffset(), r.getOffset() + r.getLength()));
        }
        return result;
    }

    @Test
    public void partitionsMarkupAndFollowsEdits() throws Exception {
        Document text = new Document();
        MlePartitionner partitionner = new MlePartitionner(null);
        partitionner.connect(text);
        text.setDocumentPartitioner(partitionner);
        text.set("<p>a &amp; b</p><script>f()</script>");

        assertEquals(List.of("mle-tag <p>", "mle-text a ", "mle-entity &amp;", "mle-text  b", "mle-tag </p>",
                "mle-javascript <script>f()</script>"), partitions(text));
        // Offset 6 falls inside &amp;, which starts at 5.
        assertEquals("mle-entity", partitionner.getContentType(6));

        // Replacing <p> with the longer <div> shifts everything after it, and the text partition
        // must still start right after the new tag.
        text.replace(0, 3, "<div>");
        assertEquals("mle-tag <div>", partitions(text).get(0));
        assertEquals("mle-text a ", partitions(text).get(1));

        // an upper-case script section ends at its close tag
        text.set("<SCRIPT>f()</SCRIPT><p>");
        assertEquals(List.of("mle-javascript <SCRIPT>f()</SCRIPT>", "mle-tag <p>"), partitions(text));
    }
}
