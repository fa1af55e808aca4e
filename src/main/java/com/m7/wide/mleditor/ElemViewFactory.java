/*
 * Builds the editor view object for one tag element, trying three sources in turn. First a view
 * class from the tag definition's variation mapper, then the definition's own view class name
 * loaded through PluginAwareClassFinder, then a default picked by createDefaultView. A class is
 * used only if newView finds a constructor taking the tag and the parent view; otherwise the next
 * source is tried. Whatever view results is passed to the mapper's initView before it is returned.
 * The factory has only static methods and keeps no state.
 */
package com.m7.wide.mleditor;

import com.m7.core.PluginAwareClassFinder;
import com.m7.wide.LogMgr;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.TagVariationMapper;
import com.m7.wide.mldoc.css.CssStyle;
import com.m7.wide.mldoc.css.DisplayValue;
import com.m7.wide.mleditor.table.CellView;
import com.m7.wide.mleditor.table.RowView;
import com.m7.wide.mleditor.table.TableView;

import java.lang.reflect.Constructor;

/**
 * Creates the view of a tag. The view class is the one the tag's variation mapper computes (as a
 * class or by name), else the view class of its tag definition (tag library extra info), else a
 * default that depends on the parent: a block, table, row or cell view under a block view; under
 * a line view, a text view for a line break, a label for a tag without content, and no view for
 * other tags, whose content then flows in the line.
 */
public class ElemViewFactory {

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private ElemViewFactory() {
    }

    public static ElemView createView(TagElem tag, ContainerElemView parentView) {
        TagDefinition td = tag.getTagDefinition();
        TagVariationMapper mapper = td.getVariationMapper();
        Class viewClass = null;
        try {
            if (mapper != null) {
                viewClass = mapper.computeViewClass(tag);
                // The name is asked for only when computeViewClass gave no class, so a class from
                // the mapper takes precedence over a name.
                String name = (viewClass == null) ? mapper.computeViewClassName(tag) : null;
                if (name != null) {
                    // a name the mapper computes is loaded as the mapper's own classes are
                    viewClass = Class.forName(name, true, mapper.getClass().getClassLoader());
                }
            }
            // The definition's view class is consulted only when the mapper gave neither a class
            // nor a name.
            if (viewClass == null && td.getViewClassName() != null) {
                viewClass = PluginAwareClassFinder.getClass(td.getViewClassName(),
                                                            td.getViewClassPluginID());
            }
        } catch (ClassNotFoundException ex) {
            // A class that cannot be found is logged and leaves viewClass null, so a default view
            // is built instead of the call failing.
            LogMgr.getUnhandledExceptionLogger().error("ElemViewFactory.createView", ex);
        }

        ElemView view = null;
        if (viewClass != null) {
            view = newView(viewClass, tag, parentView);
        }
        // A class without a fitting constructor, or whose constructor throws, also yields null
        // here, so it falls back to the default view too.
        if (view == null) {
            view = createDefaultView(tag, parentView);
        }
        // initView also runs on default views, and is skipped only when createDefaultView returned
        // null (a non-br tag with children inside a line).
        if (view != null && mapper != null) {
            mapper.initView(view);
        }
        return view;
    }

    /**
     * Calls the view class constructor whose parameters accept the tag and the parent view, that
     * is (element, BlockView) for block views and (element, LineView) for views inside a line.
     */
    private static ElemView newView(Class viewClass, TagElem tag, ContainerElemView parentView) {
        // getConstructors returns constructors in no particular order, so when several accept
        // (tag, parentView) any one of them may be chosen.
        Constructor[] ctors = viewClass.getConstructors();
        for (int i = 0; i < ctors.length; i++) {
            Class[] params = ctors[i].getParameterTypes();
            // isInstance accepts subtypes, so a constructor declared with a ContainerElemView
            // parameter takes any parent, while one declared with BlockView refuses a LineView
            // parent.
            if (params.length == 2 && params[0].isInstance(tag)
                && params[1].isInstance(parentView)) {
                try {
                    return (ElemView)ctors[i].newInstance(new Object[] {tag, parentView});
                } catch (Exception ex) {
                    LogMgr.getUnhandledExceptionLogger().error("ElemViewFactory.newView", ex);
                    return null;
                }
            }
        }
        return null;
    }

    private static ElemView createDefaultView(TagElem tag, ContainerElemView parentView) {
        // Inside a line only inline views are made: a br tag (matched ignoring case) gets a
        // TextView, and a tag with no children gets a LabelInlineView.
        if (parentView instanceof LineView) {
            LineView lineView = (LineView)parentView;
            if (tag.getTagDefinition().getName().equalsIgnoreCase("br")) {
                return new TextView(tag, lineView);
            }
            // A tag with children gets null, which createView returns without calling initView.
            return tag.getChildrenCount() == 0 ? new LabelInlineView(tag, lineView) : null;
        }

        // Precondition: any parent that is not a LineView must be a BlockView, or this cast throws
        // ClassCastException.
        BlockView blockView = (BlockView)parentView;
        CssStyle style = tag.getCssStyle();
        // A tag with no CSS style, or a style with no display value, gets a plain BlockView.
        DisplayValue display = (style != null) ? style.getDisplay() : null;
        if (display != null) {
            // The display checks run in the order table, row, cell, and the first match wins.
            if (display.isTable()) {
                return new TableView(tag, blockView);
            } else if (display.isTableRow()) {
                return new RowView(tag, blockView);
            } else if (display.isTableCell()) {
                return new CellView(tag, blockView);
            }
        }
        return new BlockView(tag, blockView);
    }
}
