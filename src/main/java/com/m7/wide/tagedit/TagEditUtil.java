package com.m7.wide.tagedit;

import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.TagLibrary;
import com.m7.wide.tagedit.internal.TagLabel;
import com.m7.wide.tagedit.resources.ResourceKeys;

import java.awt.Image;
import java.net.URL;

/**
 * Static helpers of the tagedit package: tag edit info, tag labels and tag
 * images.
 *  
 */
public class TagEditUtil {

    /**
     * Returns the edit info of a tag definition, or null if it has none.
     *  
     */
    public static TagEditInfo getTagEditInfo(TagDefinition td) {
        // td must not be null. Null comes back both when the definition has no edit-info URL and
        // when reading that URL fails.
        URL tagEditInfoUrl = td.getEditInfoUrl();
        if (tagEditInfoUrl == null)
            return null;
        else
            return TagEditInfo.getTagEditInfo(tagEditInfoUrl);
    }

    /**
     * The getTagLabelText method is an utility function to get tag label text.
     *  
     */
    public static String getTagLabelText(TagElem te) {
        // Builds a new TagLabel on each call.
        return new TagLabel(te).getLabelText();
    }

    /**
     * the getElemImage method gets the image for a tag element, or for a script
     * element.
     *  
     */
    public static Image getElemImage(final DocumentElement elem) {
        int type = elem.getType();
        switch (type) {
        // tag element types
        case DocumentElement.TAG_ELEMENT:
        case DocumentElement.END_TAG_ELEMENT:
            return getTagImage(elem.getDocument(), 
                ElementUtil.getTagLib(elem), elem.getTagDefinition());
        // script element type
        case DocumentElement.SERVER_SCRIPT_ELEMENT:
            return ImageCache.getImage(elem.getDocument(),
                SERVER_SCRIPT_ICON, ResourceKeys.baseClass());
        // Other element types have no image; callers must handle null.
        default:
            return null;
        }

    }

    /**
     * Returns the image for a tag definition of the given tag library.
     *  
     */
    public static final Image getTagImage(final Document doc,
            final TagLibrary taglib, final TagDefinition tag) {
        URL url = getTagImageUrl(doc, taglib, tag);
        return ImageCache.getImage(doc, url, true);
    }

    public static final URL getTagImageUrl(final Document doc,
            final TagLibrary taglib, final TagDefinition tag) {
        // Order: the tag's own icon URI resolved by the tag library, then the library's default
        // tag icon for non-directives, then the generic directive or tag icon. tag must be
        // non-null even when taglib is null.
        URL url = null;
        if (taglib != null) {
            String uri = tag.getIconUri();
            if (uri != null)
                url = taglib.resolveUri(uri);
            else if (!tag.isDirective())
                url = taglib.getDefaultTagIconUrl();
        }
        if (url == null) {
            String genUri = tag.isDirective() ? GENERIC_DIRECTIVE_ICON
                    : GENERIC_TAG_ICON;
            // Class.getResource resolves this name relative to the package of
            // ResourceKeys.baseClass() and returns null if no such resource exists, so the result
            // can still be null.
            url = ResourceKeys.baseClass().getResource(genUri);
        }
        return url;
    }

    /**
     * Returns the image of a tag library, or the generic one.
     *  
     */
    public static final Image getTagLibImage(final Document doc,
            final TagLibrary taglib) {
        URL url = null;
        if (taglib != null)
            url = taglib.getTagLibIconUrl();
        // A missing library, or one with no icon, falls back to the generic tag library icon.
        if (url == null)
            url = ResourceKeys.baseClass().getResource(GENERIC_TAG_LIB_ICON);
        return ImageCache.getImage(doc, url, true);
    }

    /**
     * Returns the image URL of a tag library, or the generic one.
     *  
     */
    public static final URL getTagLibImageUrl(final Document doc,
            final TagLibrary taglib) {
        // Same lookup as getTagLibImage, returning the URL without loading an image.
        URL url = null;
        if (taglib != null)
            url = taglib.getTagLibIconUrl();
        if (url == null)
            url = ResourceKeys.baseClass().getResource(GENERIC_TAG_LIB_ICON);
        return url;
    }

    /**
     * Resource names resolved relative to the package of ResourceKeys.baseClass().
     */
    public static final String GENERIC_TAG_ICON = "generic-tag.gif";
    public static final String GENERIC_DIRECTIVE_ICON = "generic-directive.gif";
    public static final String GENERIC_TAG_LIB_ICON = "generic-taglib.gif";
    public static final String SERVER_SCRIPT_ICON = "server-script.gif";
}
