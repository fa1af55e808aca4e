package com.m7.wide.mldoc;

import com.m7.wide.mldoc.xml.TagPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ElementIteratorUtil {

    /**
     * Iterates the whole document, from offset 0 to getLength(), showing tags only and keeping
     * those whose name and prefix match.
     */
    public static ElementIterator getTagIterator(Document document,
        String tagName, String prefix) {
        Range range = new Range(0, document.getLength());
        return document.getElementIterator(range, ElementIterator.SHOW_TAGS,
             new TagFilter(tagName, prefix));
    }

    /**
     * Returns first Tag Element in the Document, whose tag name is 'tagName'
     * and the tag prefix is 'prefix'.
     * If such tag is not found in the Document, 'null' is returned.
     */
    public static TagElem getFirstTag(Document document, String tagName,
                                      String prefix) {
        // Only the first match is taken, and it may be external or implied.
        ElementIterator iter = getTagIterator(document, tagName, prefix);
        if (iter.hasNext())
            return (TagElem)iter.next();
        return null;
    }

    /**
     * Returns the first tag in the Document with the given name and prefix
     * that is neither external nor implied, or 'null' if there is none.
     */
    public static TagElem getFirstInternalTag(Document document, String tagName,
    		String prefix) {
    	ElementIterator iter = getTagIterator(document, tagName, prefix);
    	// External and implied matches are skipped, so this may walk past several matches before
    	// returning.
    	while (iter.hasNext()) {
    		TagElem tag = (TagElem)iter.next();
    		if (!tag.isExternal() && !tag.isImplied()) {
    			return tag;
    		}
    	}
    	return null;
    }

    /**
     * Returns the first child tag of the parent element with the given name,
     * using the parent element's tag prefix.
     */
    public static TagElem getFirstTag(String tagName, DocumentElement parentElem) {
        // A null parent gives null instead of failing on the prefix lookup.
        if (parentElem == null) {
            return null;
        }
        return getFirstTag(tagName, parentElem.getTagPrefix(), parentElem);
    }

    /**
     * Returns the first tag in specific parent DocumentElement
     */
    public static TagElem getFirstTag(String tagName, String prefix, DocumentElement parentElem) {
        if (parentElem != null) {
            int count = parentElem.getChildrenCount();
            for (int i = 0; i < count; ++i) {
                DocumentElement elem = parentElem.getChild(i);
                // Only direct children with type 3 are checked; the search does not go into
                // grandchildren.
                if (elem.getType() == DocumentElement.TAG_ELEMENT &&
                    ElementUtil.isSameTag(elem, prefix, tagName)) {
                    return (TagElem)elem;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first tag in specific parent DocumentElement
     */
    public static TagElem getFirstTag(Class tagClass, DocumentElement parentElem) {
        if (parentElem != null) {
            int count = parentElem.getChildrenCount();
            for (int i = 0; i < count; ++i) {
                DocumentElement elem = parentElem.getChild(i);
                if (elem.getType() == DocumentElement.TAG_ELEMENT &&
                    tagClass.isInstance(elem)) {
                    return (TagElem)elem;
                }
            }
        }
        return null;
    }

    public static TagElem getFirstTag(TagPath tagPath, DocumentElement parent) {
        // The assert only runs when assertions are enabled; otherwise a null path fails on
        // getTagNames().
        assert(tagPath != null);

        List<String> tagNames = tagPath.getTagNames();
        // Each name is looked up under the previous match using that match's own prefix. For the
        // path html/body/mytag, mytag is searched only under the first body found under the first
        // html. A missing step ends the walk with null. With an empty path the parent itself is
        // returned.
        for (int i = 0, n = tagNames.size(); i < n; ++i) {
            String tagName = tagNames.get(i);
            TagElem tag = getFirstTag(tagName, parent);
            if (tag == null) {
                return null;
            }
            parent = tag;
        }
        return (TagElem)parent;
    }

    /**
     * Returns the first tag matching the path, starting at the Document's
     * root element.
     */
    public static TagElem getFirstTag(TagPath tagPath, Document document) {
        return getFirstTag(tagPath, document.getRootElement());
    }

    /**
     * Returns a list of all tags with name: 'name'.
     * tagPrefix param is used when the tag prefix has to match (like JSP).
     * Tags are searched for, only under the specified parent (non-recursive)
     * If no tag is found, an empty list is returned.
     */
    public static <T extends DocumentElement > List<T> getTags(String tagName,
            String tagPrefix, TagElem parentTag, Class<T> tagClass) {
        List<T> list = new ArrayList<T>();
        if (parentTag != null) {
            for (int i = 0, n = parentTag.getChildrenCount(); i < n; ++i) {
                DocumentElement elem = parentTag.getChild(i);
                // A child must have type 3, match the name and prefix, and have a runtime class
                // assignable to tagClass. Otherwise it is left out, so the cast below always
                // holds.
                if (elem.getType() != DocumentElement.TAG_ELEMENT ||
                    !ElementUtil.isSameTag(elem, tagPrefix, tagName) ||
                    !tagClass.isAssignableFrom(elem.getClass())) {
                    continue;
                }
                list.add((T)elem);
            }
        }
        return list;
    }

    /**
     * Each component of the path must be a tag, e.g. html/body/mytag.
     * A tag prefix may be specified only if the path has no parent path.
     * <p>If the parent does not exist, an empty list is returned.</p>
     */
    public static <T extends DocumentElement > List<T> getTags(TagPath tagsPath,
            String tagPrefix, TagElem parentTag, Class<T> tagClass) {
        // The parent path is resolved from parentTag using each tag's own prefix. The prefix given
        // here applies only to the last name.
        TagPath parentPath = tagsPath.getParentPath();
        if (parentPath != null) {
            assert(tagPrefix == null);
            parentTag = getFirstTag(parentPath, parentTag);
            if (parentTag == null) {
                return Collections.emptyList();
            }
        }

        return getTags(tagsPath.getTagName(), tagPrefix, parentTag, tagClass);
    }

    /**
     * Uses the parent tag's prefix as the tag prefix.
     */
    public static <T extends DocumentElement > List<T> getTags(String tagName,
              TagElem parentTag, Class<T> tagClass) {
        // A null parent gives a null prefix, and the overload it calls then returns an empty list.
        String tagPrefix = (parentTag != null) ? parentTag.getTagPrefix() :
                           null;
        return getTags(tagName, tagPrefix, parentTag, tagClass);
    }

    public static <T> List<T> getTags(Class<T> tagClass, TagElem parentTag) {
        List<T> list = new ArrayList<T>();
        if (parentTag != null) {
            for (int i = 0, n = parentTag.getChildrenCount(); i < n; ++i) {
                DocumentElement elem = parentTag.getChild(i);
                if (elem.getType() == DocumentElement.TAG_ELEMENT &&
                    tagClass.isInstance(elem))
                        list.add((T)elem);
            }
        }
        return list;
    }

    private static class TagFilter
    implements ElementFilter {
        private String mPrefix, mName;
        public TagFilter(String name, String prefix) {
            mName = name;
            mPrefix = prefix;
        }

        /**
         * Returns ACCEPT when the element matches the name and prefix, and SKIP otherwise.
         */
        public int acceptElement(DocumentElement element) {
            return ElementUtil.isSameTag(element, mPrefix, mName) ?
                   ACCEPT : SKIP;
        }
    }
}
