package com.m7.wide.eclipse.source;

import com.m7.wide.LogMgr;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.assist.DocContentAssistant;
import com.m7.wide.mldoc.parser.StringSourceReader;
import com.m7.wide.mldoc.parser.TagAnalyser;

import org.eclipse.jdt.internal.ui.text.java.JavaDoubleClickSelector;
import org.eclipse.jface.text.DefaultTextDoubleClickStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITypedRegion;

/**
 * Double-click handling inside "mle-tag" partitions. Depending on the click point it selects the
 * whole tag, a work area, or an attribute value without its quotes. Otherwise it defers to the
 * Java selector or to default word selection.
 */
public class TagDoubleClickStrategy extends DefaultTextDoubleClickStrategy
{
    Document mWideDoc;
    JavaDoubleClickSelector mJavaSelector;

    public TagDoubleClickStrategy(Document doc)
    {
        mWideDoc    = doc;
        mJavaSelector = new JavaDoubleClickSelector();
    }

    @Override
    public void doubleClicked(ITextViewer viewer)
    {
        // x is the caret offset. A negative offset means there is no caret, and nothing is
        // selected.
        int position = viewer.getSelectedRange().x;
        if (position < 0)
        {
            return;
        }

        try
        {
            IDocument document = viewer.getDocument();
            ITypedRegion part = document.getPartition(position);
            // Holds only while this strategy is registered just for "mle-tag" partitions.
            assert("mle-tag".equals(part.getType()));

            // A double-click at the start of a tag partition, on the character following
            // the opening '<', or on its last character selects the whole partition.
            if (part.getOffset() == position || part.getOffset() + 1 == position
                || part.getOffset() + part.getLength() - 1 == position)
            {
                viewer.setSelectedRange(part.getOffset(), part.getLength());
                return;
            }

            // The position now lies past the start of the partition.
            assert(position > part.getOffset());

            // Parse the partition to determine if position maps to
            // one of our rules.  If not, then pass off treatment
            // to the super.

            String partitionText = viewer.getDocument().get(part.getOffset(), part.getLength());
            // Only the partition text is parsed. The work-area offset is used as a document
            // offset, while the location start offset is relative to the partition.
            StringSourceReader reader = new StringSourceReader(partitionText);
            DocContentAssistant docAssist = new DocContentAssistant();
            docAssist.initialize(reader, part.getOffset(), "mle-tag", mWideDoc, position);
            int offset = docAssist.getWorkAreaOffset();

            boolean isScript = docAssist.getScriptHandler() != null;

            // If scripty content, let Java assist treat the scenario

            if (isScript)
            {
                // Inside script content, a click exactly on the work-area start selects the work
                // area. Anywhere else it is a Java-style selection.
                if (position == offset)
                {
                    viewer.setSelectedRange(offset, docAssist.getPartitionText().length());
                    return;
                }

                mJavaSelector.doubleClicked(viewer);
                return;
            }

            // If the position is immediately after the start of the work area,
            // select the work area's partition text.

            if (offset + 1 == position)
            {
                viewer.setSelectedRange(offset, docAssist.getPartitionText().length());
                return;
            }

            // Not in the middle of a container of some sort.  Go ahead and proceed
            // if we have a location under the caret.

            TagAnalyser analyser = docAssist.getTagAnalyser();
            if (analyser == null || docAssist.getTagLocationInfo() == null)
            {
                super.doubleClicked(viewer);
            }
            else
            {
                TagAnalyser.LocationInfo locInfo = docAssist.getTagLocationInfo();

                // We have a location.  We will special-case only the attribute value region.

                if (locInfo.mLocationType == 4)
                {
                    // Example: partition at 10, location start 5, enclosed text "abc" with quotes
                    // (length 5). That gives 15..20, trimmed to 16..19, so the selection is offset
                    // 16, length 3.
                    int tesPosStart = part.getOffset() + locInfo.mLocationStartOffset;
                    int testPosEnd = part.getOffset() + locInfo.mLocationStartOffset + locInfo.mEnclosedString.length();

                    char q;

                    // An empty enclosed string throws here. The exception is caught below and ends
                    // in the default selection.
                    q = locInfo.mEnclosedString.charAt(0);

                    if (q == '\'' || q == '"')
                        tesPosStart++;

                    q = locInfo.mEnclosedString.charAt(locInfo.mEnclosedString.length() - 1);

                    if (q == '\'' || q == '"')
                        testPosEnd--;

                    // Only a click on the first or last inner boundary selects the value. Clicks
                    // inside it get default word selection.
                    if (position == tesPosStart || position == testPosEnd)
                    {
                        viewer.setSelectedRange(tesPosStart, testPosEnd - tesPosStart);
                        return;
                    }
                }

                else if (offset == position)
                {
                    viewer.setSelectedRange(offset, docAssist.getPartitionText().length());
                    return;
                }
            }
        }

        catch (Throwable t)
        {
            // Any failure is logged and falls back to default word selection.
            LogMgr.getUnhandledExceptionLogger().error("doubleClicked failed", t);
            // drop through.
        }

        // Also reached when none of the special cases matched.
        super.doubleClicked(viewer);
    }
}
