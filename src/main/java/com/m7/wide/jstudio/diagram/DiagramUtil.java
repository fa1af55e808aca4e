/*
 * Static helpers for diagram code: loading images through ImageCache, finding a display name and a
 * type ID for a tag element, shortening text to fit a pixel width, and sorting mixed collections.
 * Type IDs come from a static map from class name to artifact type, filled by registerTypeMapping;
 * a class with no entry uses its fully qualified class name. DisplayNameComparator turns
 * artifacts, tag elements and located references into comparable objects. It then orders them by
 * type ID and then by display name, both descending.
 */
package com.m7.wide.jstudio.diagram;

import com.m7.util.ObjectUtil;
import com.m7.util.StringUtil;
import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.LocatedReference;
import com.m7.wide.tagedit.TagEditUtil;

import java.awt.FontMetrics;
import java.awt.Image;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiagramUtil {

    /**
     * Protected so the class is not instantiated directly; every member is static.
     */
    protected DiagramUtil() {
    }

    /**
     * Retrieve a specified image from the cache.
     * 
     * @param view the view owning the image
     * @param fileName the name of the image file
     * @return the image
     */
    static Image getImage(DiagramView view,
                          String fileName) {
        return ImageCache.getImage(view, fileName, ResourceKeys.baseClass());
    }

    /**
     * Label text from TagEditUtil wins, and the tag definition's display name is used only when
     * that text is null.
     */
    public static String getDisplayName(TagElem elem) {
        String displayName = TagEditUtil.getTagLabelText(elem);
        if (displayName != null) {
            return displayName;
        }
        return elem.getTagDefinition().getDisplayName();
    }

    /**
     * Keyed by Class.getName(); registering the same class again replaces its earlier type.
     */
    private static Map sTypeMappings = new HashMap();

    /**
     * The lookup uses the element's exact runtime class, so a mapping registered for a superclass
     * does not apply to subclasses.
     */
    public static String getTypeID(TagElem elem) {
        Class  c        = elem.getClass();
        String tagClass = c.getName();
        if (sTypeMappings.containsKey(tagClass)) {
            return (String) sTypeMappings.get(tagClass);
        }
        return tagClass;
    }

    /**
     * Each pass calls StringUtil.truncate with a length one smaller and measures the result again.
     * The loop stops as soon as the text fits or becomes empty. Text that already fits is returned
     * unchanged.
     */
    public static String computeText(FontMetrics fm, int availWidth,
                                     String text) {
        int textWidth = fm.stringWidth(text);

        // Shorten the text until it fits the available width
        if (textWidth > availWidth) {
            int len = text.length() - 1;
            while ((text.length() > 0) &&
                   (fm.stringWidth(text) > availWidth)) {
                text = StringUtil.truncate(text, --len);
            }
        }
        return text;
    }

    public static class DisplayNameComparator
        implements Comparator {

        /**
         * A LocatedReference is compared by its artifact; any other type becomes null and sorts
         * last.
         */
        protected Object getComparableObject(Object obj) {
            if ((obj instanceof IArtifact) ||
                (obj instanceof TagElem)) {
                return obj;
            } else if (obj instanceof LocatedReference) {
                return ((LocatedReference) obj).getArtifact();
            } else {
                return null;
            }
        }

        /**
         * Objects of neither supported type get "", so the string comparisons in compare never see
         * null.
         */
        protected String getTypeID(Object obj) {
            String result = "";
            if (obj instanceof IArtifact) {
                result = ((IArtifact) obj).getTypeID();
            } else if (obj instanceof TagElem) {
                result = DiagramUtil.getTypeID((TagElem) obj);
            }
            return result;
        }

        protected String getDisplayName(Object obj) {
            String result = "";
            if (obj instanceof IArtifact) {
                result = ((IArtifact) obj).getDisplayName();
            } else if (obj instanceof TagElem) {
                result = DiagramUtil.getDisplayName((TagElem) obj);
            }
            return result;
        }

        public int compare(Object o1, Object o2) {
            o1 = getComparableObject(o1);
            o2 = getComparableObject(o2);

            // Also returns 0 when both objects map to null.
            if (ObjectUtil.equalObjects(o1, o2)) {
                return 0;
            }
            if ((o1 != null) && (o2 != null)) {
      // Negated so the order is descending: type "y" sorts before type "x", because
      // "x".compareTo("y") is negative and becomes positive. Equal type IDs fall back to display
      // names compared without case, also descending.
      int   result = -1 * getTypeID(o1).compareTo(getTypeID(o2));

                if (result == 0) {
      result = -1 * getDisplayName(o1).compareToIgnoreCase(getDisplayName(o2));
                }
                return result;
            } else if (o1 == null) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    public static List sortByDisplayName(Collection objects) {
        return sortByDisplayName(objects, new DisplayNameComparator());
    }

    /**
     * A null collection gives null. Otherwise a new sorted ArrayList is returned and the input is
     * left untouched. Collections.sort is stable, so objects that compare equal keep their
     * original order.
     */
    public static List sortByDisplayName(Collection objects,
                                         DisplayNameComparator comparator) {
        if (objects == null) {
            return null;
        }
        List sortedObjects = new ArrayList();
        sortedObjects.addAll(objects);
        Collections.sort(sortedObjects, comparator);
        return sortedObjects;
    }

    /**
     * A registration changes what getTypeID returns for that class, and so how
     * DisplayNameComparator groups its elements.
     */
    public static void registerTypeMapping(Class c,
                                           String artifactType) {
        sTypeMappings.put(c.getName(), artifactType);
    }
}
