/*
 * Splits the text of an Eclipse document into typed regions, and the source viewer picks a token
 * scanner for each region by its type. On connect and on every change the whole text is scanned
 * again. With a document, its syntax hilite partitionner reads an Eclipse source reader; without
 * one, the small markup scan here is used. The result replaces the stored region array. The query
 * methods only search that array, so they reflect the last full scan, and after disconnect they
 * find no regions.
 */
package com.m7.wide.eclipse.source.syntaxhighlight;

import com.m7.wide.eclipse.source.EclipseDocSourceReader;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.assist.DocSyntaxHilitePartitionner;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TypedRegion;

/**
 * Partitions a text document into the syntax hilite partitions of the document
 * scanner ("mle-tag", "mle-text", "mle-entity", ...), or without a document
 * into those of plain markup. The whole text is partitioned again on each
 * change.
 */
public class MlePartitionner implements IDocumentPartitioner {
    /**
     * Null selects the plain markup scan in partition.
     */
    private Document mWideDoc;
    /**
     * Set by connect and cleared by disconnect; partition reads the whole text from it, so it must
     * only run while connected.
     */
    private IDocument mDocument;
    /**
     * Kept in offset order; the markup scan covers the text without gaps. Starts empty, so queries
     * made before connect find nothing.
     */
    private ITypedRegion[] mRegions = new ITypedRegion[0];

    /**
     * @param doc the document whose tag libraries and scripts the scan
     *            recognizes, or null for plain markup
     */
    public MlePartitionner(Document doc) {
        mWideDoc = doc;
    }

    /** True when the document can be scanned for these partitions */
    public static boolean canHandle(Document doc) {
        return doc != null && doc.getMetaData() != null;
    }

    public void connect(IDocument document) {
        mDocument = document;
        // Partitioning at once means region queries are answered before the first edit.
        partition();
    }

    public void disconnect() {
        mDocument = null;
        mRegions = new ITypedRegion[0];
    }

    public void documentAboutToBeChanged(DocumentEvent event) {
    }

    public boolean documentChanged(DocumentEvent event) {
        partition();
        // Every change is reported as a change of partitioning, since the regions are rebuilt from
        // scratch.
        return true;
    }

    private void partition() {
        List regions = new ArrayList();
        if (mWideDoc == null) {
            partitionMarkup(mDocument.get(), regions);
        } else {
            DocSyntaxHilitePartitionner partitionner = new DocSyntaxHilitePartitionner(mWideDoc,
                    new EclipseDocSourceReader(mDocument, 0, mDocument.getLength()));
            // Pulls partitions until the type comes back null; the offset and length read in each
            // pass belong to the type just returned.
            for (String type = partitionner.getNextPartitionType(); type != null; type = partitionner
                    .getNextPartitionType()) {
                regions.add(new TypedRegion(partitionner.getTokenOffset(), partitionner.getTokenLength(), type));
            }
        }
        // Only the finished list is stored, replacing the previous array whole.
        mRegions = (ITypedRegion[]) regions.toArray(new ITypedRegion[regions.size()]);
    }

    /**
     * Without a document the scan knows plain markup only: comments and tags, script and style
     * sections, server scripts, entities and the text between them.
     */
    private static void partitionMarkup(String text, List regions) {
        // Start of the pending plain text run, flushed as a default region before each construct
        // that is found.
        int textStart = 0;
        int i = 0;
        while (i < text.length()) {
            int end = -1;
            String type = null;
            // The order matters: "<!--" must be taken before the generic tag test, which would
            // also accept '!' after '<'.
            if (text.startsWith("<!--", i)) {
                // An unclosed comment runs to the end of the text.
                end = endOf(text, "-->", i + 4);
                type = DocSyntaxHilitePartitionner.TAG_PARTITION;
            } else if (text.startsWith("<%", i)) {
                end = endOf(text, "%>", i + 2);
                type = DocSyntaxHilitePartitionner.LANGUAGE_SCRIPT_PARTITION;
            } else if (startsTag(text, i, "script") || startsTag(text, i, "style")) {
                String name = startsTag(text, i, "script") ? "script" : "style";
                // Searched from the tag start: for "<script>a</script>" at 0, the close tag sits
                // at 9 and the region ends at 18.
                end = endOf(text, "</" + name + ">", i);
                type = name.equals("script") ? DocSyntaxHilitePartitionner.JAVASCRIPT_PARTITION
                        : DocSyntaxHilitePartitionner.CSS_PARTITION;
            } else if (text.charAt(i) == '<' && i + 1 < text.length()
                    && (Character.isLetter(text.charAt(i + 1)) || "/!?".indexOf(text.charAt(i + 1)) >= 0)) {
                end = endOf(text, ">", i + 1);
                type = DocSyntaxHilitePartitionner.TAG_PARTITION;
            } else if (text.charAt(i) == '&' && text.indexOf(';', i) > i + 1
                    && text.substring(i + 1, text.indexOf(';', i)).matches("#?\\w+")) {
                // Ends just after the ';', so "&amp;" at 0 gives a region of length 5.
                end = text.indexOf(';', i) + 1;
                type = DocSyntaxHilitePartitionner.ENTITY_PARTITION;
            }
            // No construct starts here, so the character joins the running text.
            if (type == null) {
                i++;
                continue;
            }
            // Flushes the text run before the construct; this is skipped when the construct
            // directly follows another.
            if (i > textStart) {
                regions.add(new TypedRegion(textStart, i - textStart, DocSyntaxHilitePartitionner.DEFAULT_CONTENT_TYPE));
            }
            regions.add(new TypedRegion(i, end - i, type));
            // Scanning resumes at the construct's end, which is also where the next text run
            // starts.
            i = end;
            textStart = end;
        }
        // The text after the last construct, or the whole text when none was found, becomes the
        // final default region; empty text yields no region.
        if (text.length() > textStart) {
            regions.add(new TypedRegion(textStart, text.length() - textStart,
                    DocSyntaxHilitePartitionner.DEFAULT_CONTENT_TYPE));
        }
    }

    private static boolean startsTag(String text, int i, String name) {
        // Matches "<" plus the name, case ignored, and needs a following character that is no
        // letter or digit: for "<style>" at 0 it checks index 6, the '>'.
        return text.regionMatches(true, i, "<" + name, 0, name.length() + 1) && i + name.length() + 1 < text.length()
                && !Character.isLetterOrDigit(text.charAt(i + name.length() + 1));
    }

    /** The offset after the closing string, or the end of the text when it does not close */
    private static int endOf(String text, String close, int from) {
        // The last offset at which the closing string still fits; the search stops past it.
        int last = text.length() - close.length();
        int at = from;
        while (at <= last && !text.regionMatches(true, at, close, 0, close.length())) {
            at++;
        }
        // For "a-->b", close "-->" and from 0, the match at 1 returns 4; a search that finds no
        // close returns the text length.
        return (at > last) ? text.length() : at + close.length();
    }

    public String[] getLegalContentTypes() {
        return DocSyntaxHilitePartitionner.sLegalContentTypes;
    }

    public String getContentType(int offset) {
        return getPartition(offset).getType();
    }

    /**
     * Keeps every region that overlaps or touches the range: one ending exactly at offset is left
     * out, one starting at offset + length is kept.
     */
    public ITypedRegion[] computePartitioning(int offset, int length) {
        List result = new ArrayList();
        for (int i = 0; i < mRegions.length; i++) {
            ITypedRegion r = mRegions[i];
            if (r.getOffset() + r.getLength() > offset && r.getOffset() <= offset + length) {
                result.add(r);
            }
        }
        return (ITypedRegion[]) result.toArray(new ITypedRegion[result.size()]);
    }

    /** The partition holding the offset; the end of the text belongs to the last partition */
    public ITypedRegion getPartition(int offset) {
        for (int i = 0; i < mRegions.length; i++) {
            ITypedRegion r = mRegions[i];
            // Returns the first region that ends after the offset; an offset at or past the end of
            // the text falls to the last region.
            if (offset < r.getOffset() + r.getLength() || i == mRegions.length - 1) {
                return r;
            }
        }
        // Reached only when no regions are stored, for instance before connect or after
        // disconnect.
        return new TypedRegion(0, 0, DocSyntaxHilitePartitionner.DEFAULT_CONTENT_TYPE);
    }
}
