package com.m7.wide.mldoc;

import com.m7.wide.mleditor.ElemView;

import java.util.Map;

/**
 * Maps a tag and its attributes to a named variation and supplies the view class and
 * initialization for tags and their views.
 */
public interface TagVariationMapper {

    /** 
     * Tell if there exists a variation of the given tag with the given attrs.
     * If there exists such a tag, then return the variation name. Else, return null. 
     */
    public String computeVariationName(String tagName, Map attrsMap);

    /** Initialize the given tag. */
    public void initTag(TagElem tag);

    /** A convenience method that tells the name of the view class for the given tag. */
    public String computeViewClassName(TagElem tag);
    /** A convenience method that tells the view class for the given tag. */
    public Class computeViewClass(TagElem tag);
    
    /** Initialize the given view. */
    public void initView(ElemView view);
}
