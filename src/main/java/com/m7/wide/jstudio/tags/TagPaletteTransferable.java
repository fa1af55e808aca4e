/*
 * Carries one tag palette item through a drag or a paste. Instead of handing over a ready
 * fragment, it schedules a TagInserter on the event thread to insert the chosen tag at the target
 * range. Whether the tag may wrap the content it is dropped over is computed once, from its
 * definition and edit info.
 */
package com.m7.wide.jstudio.tags;

import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.doceditor.datatransfer.FragmentTransferable;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.tagedit.TagEditInfo;
import com.m7.wide.tagedit.TagEditUtil;

import javax.swing.SwingUtilities;

/**
 * A transferable used for "dragged" Tag Palette items and "pasted" Tag Palette
 * items. 
 */
public class TagPaletteTransferable extends FragmentTransferable
{
    private Boolean mCanDropOver;
    private EditorPane mActivePane;
    private TagPaletteController.TagRef mTagRef;
    
    public TagPaletteTransferable(TagPaletteController.TagRef tagRef, 
        EditorPane activePane)
    {
        // No fragment is supplied up front, because getFragment does the insertion itself.
        super(null);
        mTagRef = tagRef;
        mActivePane = activePane;
    }
    
    public boolean canDropOver() 
    {
        // A null mCanDropOver means the answer has not been computed yet.
        if (mCanDropOver == null) {
            TagDefinition td = mTagRef.getTagDefinition();
            // An empty tag has no body, so it can never wrap the content it is dropped over.
            boolean canDropOver = !td.isEmpty();
            if (canDropOver) {
                TagEditInfo tei = TagEditUtil.getTagEditInfo(td);
                if (tei != null) {
                    // When edit info exists, its wrap-insert support decides the result.
                    canDropOver = tei.supportsWrapInsert();
                }
            }           
            mCanDropOver = new Boolean(canDropOver);
        }
        return mCanDropOver.booleanValue();
    }
    
    protected DocFragmentElem getFragment()
    {
        // Insert the tag later, on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                TagInserter inserter = new TagInserter(mActivePane.getDocument(),
                    mTagRef.getTagLibRef().getUrl(),
                    mTagRef.getTagDefinition().getVariationName());
                // The target range is read when the runnable runs, not when getFragment is called.
                inserter.insert(FragmentTransferable.getTargetRange(), mActivePane);
            }
        });
        
        //return null, because we don't return an actual fragment
        return null;
    }

    public TagPaletteController.TagRef getTagRef() {
        return mTagRef;
    }


}
