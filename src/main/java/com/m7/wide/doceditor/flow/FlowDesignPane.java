/*
 * Design-view editor pane that shows a document through a DocumentComponent inside a scroll pane,
 * forwarding selection, focus and visibility calls to that component and its selection object. The
 * root component is built lazily once. Depending on a license feature check and the document's tag
 * library bindings, it may carry a warning message with a link above the scroll pane. preReplace
 * lets the block views around an edited range rewrite a pending replacement before it is applied,
 * and returns a result only when something changed.
 */
package com.m7.wide.doceditor.flow;

import com.m7.swing.resources.ResourceKeys;
import com.m7.util.BrowserLauncher;
import com.m7.util.OSUtil;
import com.m7.util.SwingUtil;
import com.m7.wide.CoreResourceUtil;
import com.m7.wide.dialog.MessageDialog;
import com.m7.wide.doceditor.AbstractPane;
import com.m7.wide.doceditor.PaneFocusEvent;
import com.m7.wide.doceditor.SelectionListener;
import com.m7.wide.license.LicenseMgr;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.PreReplaceInfo;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.TagLibBinding;
import com.m7.wide.mleditor.BlockView;
import com.m7.wide.mleditor.LineView;
import com.m7.wide.mleditor.internal.DocumentComponent;
import com.m7.wide.mleditor.internal.FragmentDropTargetListener;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class FlowDesignPane extends AbstractPane implements FocusListener
{
    /**
     * The rendering component; every selection method below delegates to its selection object.
     */
    private DocumentComponent mComponent;
    /**
     * Created on the first getRootComponent call and cached afterwards.
     */
    private JComponent mRootComponent;

    public FlowDesignPane(Document doc)
    {
        super(doc);

        mComponent = new DocumentComponent(this);
        mComponent.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        mComponent.setAutoscrolls(true);
        mComponent.addFocusListener(this);

        // attach a mouse handler
        new MouseHandler(this);

        if (!OSUtil.isLinux())
        {
            // drag and drop is only enabled off Linux
            mComponent.setDragEnabled(true);
            new FragmentDropTargetListener(this);
        }
    }

    public JComponent getContentComponent()
    {
        return mComponent;
    }

    public boolean hasBeenRendered()
    {
        // The cast holds because getContentComponent returns mComponent.
        return ((DocumentComponent)getContentComponent()).hasBeenRendered();
    }

    private JComponent createRootComponent()
    {
        // wrap the scrollPane with the root component
        JScrollPane scrollPane =
            new JScrollPane(getContentComponent());
        // An always-visible vertical bar keeps the viewport width from changing when the content
        // grows past one screen.
        scrollPane.setVerticalScrollBarPolicy(
            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        // When the license has this feature, the plain scroll pane is used and the tag library
        // scan below is skipped.
        if (LicenseMgr.hasFeature("aaa"))
        {
            return scrollPane;
        }

        // At most one flag ends up true, because the loop stops at the first matching binding.
        boolean hasStrutsLibs = false;
        boolean hasJSFLibs = false;

        // See if the document imports any of the struts or jsf tag libs
        // unless the license key says we can utilize these features.
        List tlBindings = getDocument().getTagLibBindings();
        int bindingCount = tlBindings.size();
        for (int i = 0; i < bindingCount; i++)
        {
            TagLibBinding tlb = (TagLibBinding)tlBindings.get(i);
            // Implicit bindings are skipped, as are libraries without a unique id.
            if (!tlb.isImplicit())
            {
                String uid = tlb.getTagLibrary().getUniqueId();
                if (uid != null)
                {
                    if (
                        uid.startsWith("http://struts.apache.org/") ||
                        uid.startsWith("http://jakarta.apache.org/struts/"))
                    {
                        hasStrutsLibs = true;
                        break;
                    }
                    else if (uid.startsWith("http://java.sun.com/jsf/"))
                    {
                        hasJSFLibs = true;
                        break;
                    }
                }
            }
        }

        // No matching library means no warning is needed.
        if (!hasStrutsLibs && !hasJSFLibs)
        {
            return scrollPane;
        }

        // add a message with a link above the scrollPane
        JPanel rowPanel = new JPanel(new BorderLayout());
        String label;
        // The message key depends on which flag is set; the warning icon URL is passed as a
        // message argument.
        String labelKey = (hasStrutsLibs ? "flowPane.missing1" : "flowPane.missing2");
        String warnImageUrl = ResourceKeys.baseClass().
            getResource("warningSmall.gif").toString();
        label = CoreResourceUtil.getInstance().getMessage(
            com.m7.wide.doceditor.resources.ResourceKeys.baseName(), labelKey, warnImageUrl);
        JTextPane textPane = SwingUtil.createHtmlPane(label);
        textPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        textPane.addHyperlinkListener(
            new HyperlinkListener()
            {
                /**
                * Called when hypertext link is updated.
                */
                public void hyperlinkUpdate(HyperlinkEvent e)
                {
                    // Only activation clicks open the browser; hover enter and exit events are
                    // ignored.
                    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
                    {
                        try
                        {
                            BrowserLauncher.displayURL(
                                "http://www.vendor.example/purchase");
                        }
                        catch (IOException ioe)
                        {
                            // A failure to launch the browser is shown in an error dialog instead
                            // of being thrown out of the listener.
                            MessageDialog.showError(ioe.getMessage());
                        }
                    }
                }
            });
        // The message sits on top and the scroll pane fills the rest.
        rowPanel.add(textPane, BorderLayout.NORTH);
        rowPanel.add(scrollPane, BorderLayout.CENTER);

        return rowPanel;
    }

    public Object getRootComponent()
    {
        // Because creation is lazy, the license and tag library check runs once; later binding
        // changes do not rebuild the root.
        if (mRootComponent == null)
        {
            mRootComponent = createRootComponent();
        }

        return mRootComponent;
    }

    public String getTitle()
    {
        return CoreResourceUtil.getInstance().getMessage(
            com.m7.wide.doceditor.resources.ResourceKeys.baseName(), "designViewTitle");
    }

    public void setHidden(boolean isHidden)
    {
        super.setHidden(isHidden);
        if (isHidden)
        {
            // disable selection when pane is hidden
            mComponent.getSelection().setActive(false);
        }
        // The component is told about every visibility change, whether the pane is shown or
        // hidden.
        mComponent.paneVisibilityChanged();
    }

    public void requestFocus(boolean activateEditor)
    {
        super.requestFocus(activateEditor);
        // Focus goes to the content component after the base class handling, so keyboard input
        // reaches the document view.
        getContentComponent().requestFocus();
    }

    public Range getSelectionRange()
    {
        return mComponent.getSelection().getRange();
    }

    public void setSelectionRange(Range range, boolean isCaretAtRangeEnd)
    {
        mComponent.getSelection().setRange(range, isCaretAtRangeEnd);
    }

    public boolean isCaretAtSelectionEnd()
    {
        return mComponent.getSelection().isCaretAtRangeEnd();
    }

    public void selectAll()
    {
        mComponent.selectAll();
    }

    public void revealSelection()
    {
        mComponent.getSelection().revealSelection();
    }

    public void setAutoScrolls(boolean autoScrolls)
    {
        mComponent.getSelection().setAutoScrolls(autoScrolls);
    }

    public void addSelectionListener(SelectionListener listener)
    {
        // Listeners are registered both with the base pane and with the component's selection, and
        // removal mirrors this so that neither keeps a stale listener.
        super.addSelectionListener(listener);
        mComponent.getSelection().addSelectionListener(listener);
    }

    public void removeSelectionListener(SelectionListener listener)
    {
        super.removeSelectionListener(listener);
        mComponent.getSelection().removeSelectionListener(listener);
    }

    /**
     * Returns the adjusted range and fragment for a pending replace, or null when the edit is
     * refused or left unchanged. Only one of fragment or text is used: non-null text is turned
     * into a single text element fragment that replaces the fragment argument.
     */
    public PreReplaceInfo preReplace(
        Range range,
        DocFragmentElem fragment,
        String text)
    {
        // no line view near the start of the range: nothing to preprocess
        LineView lv1 = mComponent.getRootView().getNearestLineView(
            range.mOffset);
        if (lv1 == null)
        {
            return null;
        }
        BlockView editedView = (BlockView)lv1.getParent();
        // For a non-empty range the end offset must map to a line view in the same block as the
        // start; for example, offset 10 and length 5 give an end offset of 15.
        if (!range.isEmpty())
        {
            LineView lv2 = mComponent.getRootView().getNearestLineView(
                range.mOffset + range.mLength);
            if (lv2 == null || lv2.getParent() != editedView)
            {
                // if the ends of the range are not contained in the same
                // block view, don't allow the edit :
                return null;
            }
        }

        if (text != null)
        {
            DocumentElement textElem =
                DocumentUtil.createTextElem(getDocument(), text);
            fragment = new DocFragmentElem(textElem);
        }
        // pri carries the range and fragment that preprocessors may rewrite; mIsModified records
        // whether any of them did.
        PreReplaceInfo pri = new PreReplaceInfo(getDocument(), range, fragment);

        // Let the edited view or the nearest ancestor view that handles it
        // preprocess the replace; stop at the first one whose preReplace()
        // returns true.
        BlockView preprocessor = editedView;
        boolean handled = false;
        while (true)
        {
            if (preprocessor.preReplace(pri, editedView))
            {
                handled = true;
                break;
            }
            // The climb ends when a view has no parent.
            preprocessor = (BlockView)preprocessor.getParent();
            if (preprocessor == null)
            {
                break;
            }
        }

        // If no view claimed the replace, the tag element behind the edited block gets the final
        // chance to adjust it.
        if (!handled)
        {
            ((TagElem)editedView.getDocElement()).preReplace(pri);
        }

        // Unchanged info is reported as null, so callers keep their own range and fragment.
        return pri.mIsModified ? pri : null;
    }

    public void focusGained(FocusEvent e)
    {
        // Focus changes on the component are re-fired as pane focus events, with true for gained
        // and false for lost.
        fireFocusEvent(new PaneFocusEvent(this), true);
    }

    public void focusLost(FocusEvent e)
    {
        fireFocusEvent(new PaneFocusEvent(this), false);
    }
}
