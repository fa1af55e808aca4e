/*
 * Supplies tag hovers for the source view by converting between source offsets and document
 * offsets. getHoverRegion spans the whole tag under the pointer in source coordinates, and
 * getHoverInfo looks the tag up again at that region's start and returns its definition's
 * description. No state is kept between calls besides the document.
 */
package com.m7.wide.eclipse.source.annotation;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagElem;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;

/**
 * Text hover of the source view: over a tag, the description of its tag
 * definition.
 */
public class MleTagTextHover implements ITextHover {
    private Document mWideDoc;

    public MleTagTextHover(Document doc) {
        mWideDoc = doc;
    }

    private TagElem getTag(int sourceOffset) {
        // Source text and document model use different offsets, so the source position is mapped
        // before the tag lookup.
        Range docRange = DocumentUtil.sourceToDocRange(mWideDoc, new Range(sourceOffset, 0), new Range());
        return DocumentUtil.offsetToTag(mWideDoc, docRange.mOffset);
    }

    public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
        TagElem tag = getTag(offset);
        if (tag == null) {
            // An empty region at the pointer means no tag is there.
            return new Region(offset, 0);
        }
        // The tag's model extent is mapped back to source offsets, so the region covers the whole
        // tag as shown in the source.
        Range src = DocumentUtil.docToSourceRange(mWideDoc, new Range(tag.getModelOffset(), tag.getModelLength()),
                new Range());
        return new Region(src.mOffset, src.mLength);
    }

    public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
        TagElem tag = getTag(hoverRegion.getOffset());
        // No hover for a tag without a definition.
        if (tag == null || tag.getTagDefinition() == null) {
            return null;
        }
        return tag.getTagDefinition().getDescription();
    }
}
