/*
 * Shows an include element as a labeled inline view with two ways to reach the included content. A
 * double click opens the included source through DocEditorUtil. The context menu offers opening it
 * and selecting the included range in the flow pane. These items are added only when the element
 * resolves an include URL, and they come before the inherited items.
 */
package com.m7.wide.mleditor.viewkit;

import com.m7.util.UrlUtil;
import com.m7.wide.CoreResourceUtil;
import com.m7.wide.doceditor.DocEditorUtil;
import com.m7.wide.doceditor.flow.FlowDesignPane;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.elemkit.IncludeElem;
import com.m7.wide.mleditor.LabelInlineView;
import com.m7.wide.mleditor.LineView;
import com.m7.wide.mleditor.resources.ResourceKeys;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

public class IncludeView extends LabelInlineView
{
    public IncludeView(DocumentElement elem, LineView parent)
    {
        super(elem, parent);
    }

    public void handleMouseEvent(MouseEvent mouseEvent)
    {
        super.handleMouseEvent(mouseEvent);
        if (mouseEvent.isConsumed())
            return;

        // Only double clicks that the superclass left unconsumed open the include.
        if (mouseEvent.getID() == MouseEvent.MOUSE_CLICKED
            && mouseEvent.getClickCount() == 2)
        {
            DocEditorUtil.openIncluded((IncludeElem)getElement(), null);
        }
    }

    public void addContextMenuItems(JPopupMenu menu)
    {
        final IncludeElem includeElem = (IncludeElem)getElement();

        URL url = includeElem.getIncludeUrl();
        if (url != null)
        {
            // The open item's text is the openMarker message with the URL's file name filled in.
            String itemStr = CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                "openMarker", UrlUtil.getUrlFileName(url));
            AbstractAction action = new AbstractAction(itemStr)
            {
                public void actionPerformed(ActionEvent e)
                {
                    DocEditorUtil.openIncluded(includeElem, null);
                }
            };
            menu.add(action);

            itemStr = CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                "selectIncludedContent");
            action = new AbstractAction(itemStr)
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The range starts right after the include element's own model text: offset 40
                    // and total length 25 give a start of 65, with the include length as the
                    // second argument.
                    Range range = new Range(includeElem.getModelOffset()
                        + includeElem.getTotalModelLength(),
                        includeElem.getIncludeLen());
                    FlowDesignPane flowPane = getRootView().getFlowPane();
                    // Auto-scrolling is switched off around the selection change and then set to
                    // true, whatever its earlier value was.
                    flowPane.setAutoScrolls(false);
                    flowPane.setSelectionRange(range);
                    flowPane.setAutoScrolls(true);
                }
            };
            menu.add(action);
        }
        super.addContextMenuItems(menu);
    }
}
