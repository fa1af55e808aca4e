/*
 * Fills a popup menu for a point in the flow design pane, first with context items from the view
 * under that point and its ancestor views. It then adds items declared in tag edit metadata for
 * the tag at the current selection and its ancestor tags. Within each pass, a tag type keyed by
 * prefix and name in lower case contributes at most once. Metadata items resolve to actions or
 * submenus from the document's action manager, or to action definitions loaded from a URL into a
 * separate manager.
 */
package com.m7.wide.doceditor.flow;

import com.m7.wide.action.ActionManager;
import com.m7.wide.action.WideAction;
import com.m7.wide.action.WideMenu;
import com.m7.wide.action.WideMenuItem;
import com.m7.wide.doceditor.DocActions;
import com.m7.wide.doceditor.DocEditorUtil;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mleditor.ElemView;
import com.m7.wide.mleditor.RootView;
import com.m7.wide.mleditor.internal.DocumentComponent;
import com.m7.wide.tagedit.TagEditInfo;
import com.m7.wide.tagedit.TagEditUtil;

import java.awt.Point;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JPopupMenu;

class FlowPaneCommander
{
    private FlowDesignPane mEditorPane;

    public FlowPaneCommander(FlowDesignPane pane)
    {
        mEditorPane = pane;
    }

    public void addMenuItems(JPopupMenu menu, Point point)
    {
        RootView rootView =
            ((DocumentComponent)mEditorPane.getContentComponent()).
            getRootView();

        // if the point is off an element, get the containing line view
        ElemView v = rootView.pointToView(point);

        if (v == null)
            v = rootView.pointToLineView(point);

        // Keys have the form prefix:name in lower case, so prefix c with name If gives c:if, and
        // nested views of the same tag type share one key.
        Set addedTags = new HashSet();

        while (v != null)
        {
            DocumentElement vElem = v.getDocElement();
            if (vElem instanceof TagElem)
            {
                TagDefinition td = vElem.getTagDefinition();
                String key = (vElem.getTagPrefix() + ":" + td.getName()).
                    toLowerCase();
                // A key is recorded only if the view actually added items, so an ancestor of the
                // same tag type can still contribute when an inner one added nothing; each added
                // group is followed by a separator.
                if (!addedTags.contains(key))
                {
                    int oldCount = menu.getComponentCount();
                    v.addContextMenuItems(menu);
                    if (menu.getComponentCount() != oldCount)
                    {
                        menu.addSeparator();
                        addedTags.add(key);
                    }
                }
            }
            v = v.getParent();
        }

        // Metadata items follow for the tag that DocEditorUtil.getRangeTag finds for the selection
        // range, independent of the clicked point.
        TagElem tag = DocEditorUtil.getRangeTag(
            mEditorPane.getDocument(), mEditorPane.getSelectionRange(),
            (Class)null);

        if (tag != null)
        {
            addMetaDataMenuItems(tag, menu);
        }
    }

    private void addMetaDataMenuItems(
        TagElem tag,
        JPopupMenu menu)
    {
        Set addedTags = new HashSet();
        TagDefinition td;
        // Separators go only between groups from different tags, never before the first group.
        boolean addSep = false;
        while (true)
        {
            td = tag.getTagDefinition();
            String key = (tag.getTagPrefix() + ":" + td.getName()).
                toLowerCase();
            if (!addedTags.contains(key))
            {
                TagEditInfo tei = TagEditUtil.getTagEditInfo(td);
                if (tei != null)
                {
                    List items = tei.getContextMenuItems();
                    if (!items.isEmpty())
                    {
                        if (addSep)
                        {
                            menu.addSeparator();
                        }
                        addMenuItems(tag, menu, items);
                        addSep = true;
                    }
                }
                // Unlike the view walk, the key is recorded even when the tag has no edit info or
                // no items, so a repeated tag type is checked only once.
                addedTags.add(key);
            }
            // The walk climbs through parent tag elements and stops at the first parent that is
            // not a TagElem.
            DocumentElement parent = tag.getParent();
            if (parent instanceof TagElem)
            {
                tag = (TagElem)parent;
                continue;
            }
            break;
        }
    }

    private void addMenuItems(TagElem tag, JPopupMenu menu, List items)
    {
        ActionManager am = DocActions.getActionManager(tag.getDocument());
        // Action states are refreshed for this pane before menu items are built from them.
        DocEditorUtil.updateActions(am, mEditorPane);

        int count = items.size();
        for (int i = 0; i < count; i++)
        {
            TagEditInfo.ContextMenuItem contextMenuItem =
                (TagEditInfo.ContextMenuItem)items.get(i);
            String actionId = contextMenuItem.getActionId();
            String submenuId = contextMenuItem.getSubMenuId();
            URL actionsUrl = contextMenuItem.getActionsUrl();

            // An item with neither an action id nor a submenu id must carry an actions URL, whose
            // definitions are loaded into their own manager.
            if (actionId == null && submenuId == null)
            {
                assert (actionsUrl != null);

                // create another action manager to process the embedded
                // action definitions.
                ActionManager contextActionMgr = new ActionManager(actionsUrl);
                DocEditorUtil.updateActions(contextActionMgr, mEditorPane);
                addMenuItems(menu, contextActionMgr);
                continue;
            }
            WideMenuItem menuItem;

            if (actionId != null)
            {
                // Ids are expected to resolve in the document's action manager; the asserts check
                // this only when assertions are enabled.
                WideAction action = am.getAction(actionId);
                assert (action != null);
                menuItem = new WideMenuItem(action);
            }
            else
            {
                WideMenu submenu = am.getMenu(submenuId);
                assert (submenu != null);
                menuItem = new WideMenuItem(submenu);
            }
            // Separator items become popup separators rather than Swing menu items.
            if (menuItem.isSeparator())
            {
                menu.addSeparator();
            }
            else
            {
                menu.add(menuItem.getSwingMenuItem(mEditorPane));
            }
        }
    }

    private void addMenuItems(JPopupMenu jmenu, ActionManager am)
    {
        // The loaded definitions must hold exactly one menu; its items are copied into the popup
        // in order.
        assert am.countMenus() == 1;

        WideMenu menu = am.getMenu(0);
        int count = menu.countItems();
        for (int i = 0; i < count; i++)
        {
            WideMenuItem menuItem = menu.getItem(i);
            if (menuItem.isSeparator())
            {
                jmenu.addSeparator();
            }
            else
            {
                jmenu.add(menuItem.getSwingMenuItem(mEditorPane));
            }
        }
    }
}
