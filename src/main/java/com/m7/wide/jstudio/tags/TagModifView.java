package com.m7.wide.jstudio.tags;

import com.m7.util.SwingUtil;
import com.m7.wide.doceditor.DocEditor;
import com.m7.wide.doceditor.DocEditorEvent;
import com.m7.wide.doceditor.DocEditorListener;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.doceditor.TargetElementListener;
import com.m7.wide.doceditor.marker.ElemMarker;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentListener;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ReplaceEvent;
import com.m7.wide.mldoc.RootChangedEvent;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.elemkit.IncludeElem;
import com.m7.wide.tagedit.TagEditUtil;
import com.m7.wide.tagedit.TagModifController;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Encapsulates the current element tag modification component (e.g. tag
 * modification panel, property sheet view, etc), which is added to the 
 * tag modification view.
 */
public class TagModifView
    implements TargetElementListener, ChangeListener, DocumentListener, DocEditorListener, HyperlinkListener
{
    /**
     * May be null; getCustomPanelComponent still builds the tag-specific panel in that case.
     */
    private EditorPane mActivePane;

    private DocumentElement mCurrentElem;
    private JPanel mRootPanel;
    private PropSheetView mPropSheetView;
    private JTabbedPane mTabbedPane;
    private JTextPane mInfoPane;

    //whether this property holds the "custom" panel (i.e. a panel that is 
    //specific to the tag in question, as opposed to "standard" property-value
    //table)
    private boolean mHasCustomPanel;
    
    private TargetElementSelector mElemSelector;

    /**
     * Shared by all instances and built on first use in setModifComponent. GridBagLayout copies
     * constraints when a component is added, so reusing them does not couple panels.
     */
    private static GridBagConstraints mModifPaneConstraints;
    
    private static GridBagConstraints mInfoPaneConstraints;
    
    //index of "property view" tab in the tab editor
    private static final int PROP_SHEET_TAB_INDEX = 0;
    
    //index of "tag edit" tab in the tab editor
    private static final int CUSTOM_PANEL_TAB_INDEX = 1;

    
    public TagModifView(DocEditor docEditor, TargetElementSelector elemSelector)
    {
        Document document = docEditor.getDocument();            
        mPropSheetView = new PropSheetView(document);        
        mTabbedPane = new JTabbedPane();
        mTabbedPane.setVisible(true);
        mTabbedPane.setOpaque(true);
        mRootPanel = new JPanel();
        mRootPanel.setLayout(new GridBagLayout());
        mRootPanel.setOpaque(true);
        mInfoPane = SwingUtil.createHtmlPane();
        mInfoPane.setBorder(new CompoundBorder(
            LineBorder.createBlackLineBorder(),
            new EmptyBorder(1, 10, 1, 10)));
        mInfoPane.addHyperlinkListener(this);
        
        mElemSelector = elemSelector;
        
        document.addDocumentListener(this);
        docEditor.addDocEditorListener(this);
        mElemSelector.addTargetElementListener(this);
        
        // Seeds the element before the first sync. targetElementChanged ignores a repeat of this
        // same element.
        mCurrentElem = mElemSelector.getTargetElement();
        
        // mActivePane is still null here, so this only records the pane. The first build is the
        // syncElement call below, which therefore sees the active pane.
        paneChanged(docEditor);
        syncElement();
    }

    public JComponent getComponent()
    {
        return mRootPanel;
    }
    
    public PropSheetView getPropSheetView() 
    {
        return mPropSheetView;
    }
    
    /**
     * Returns the scrollable tag-specific editor, or null when the element is not a TagElem, the
     * pane's editor refuses custom editors, or the controller gives no panel. A new panel is built
     * on every call.
     */
    private JComponent getCustomPanelComponent()
    {
        if (mCurrentElem instanceof TagElem) {
            //if there is no active pane, or the pane's editor supports custom
            //element editors, get the "specialized" panel for the current tag
            if (mActivePane == null ||
                mActivePane.getEditor().supportsCustomElemEditor()) 
            {
                JPanel customPanel = 
                    new TagModifController(mActivePane, 
                        ((TagElem)mCurrentElem), false).getModifyPanel();
                if (customPanel == null) {
                    return null;
                }

                //for read-only and external elements, disable all components
                //to make it obvious to the users that they cannot edit this
                //element
                if (mCurrentElem.isExternal() ||
                    mCurrentElem.getDocument().isReadOnly()) 
                {
                    SwingUtil.enableComponents(customPanel, false);
                }                
                
                //wrap the panel in a scroll pane
                return new JScrollPane(customPanel);
            }
            else {
                //editor doesn't support custom editors
                return null;
            }
        }
        else {
            //for non-tag elements, no specialized panel exists
            return null;
        }        
    }
    
    //syncs up the prop sheet or tag edit tabs with the document and selected 
    //element, rebuilding the UI as necessary
    private void syncElement()
    {
        boolean modifComponentChanged = false;
        JComponent customPanel = getCustomPanelComponent();
        if (customPanel != null) {
            // Detach while rebuilding. removeAll, addTab and setSelectedIndex fire change events,
            // and stateChanged would otherwise rebuild the custom panel or refresh the prop sheet
            // mid-update. The listener is reattached below.
            mTabbedPane.removeChangeListener(this);
            
            //add a tag edit tab
            if (!mHasCustomPanel) {
                // Tabs must be added in this order so that PROP_SHEET_TAB_INDEX (0) and
                // CUSTOM_PANEL_TAB_INDEX (1) match them.
                mTabbedPane.removeAll();
                String propSheetTabLabel = NitroxResourceUtil.getInstance().
                    getMessage(ResourceKeys.baseName(), 
                    "propsheet.tabName");
                String editorTabLabel = NitroxResourceUtil.getInstance().
                    getMessage(ResourceKeys.baseName(), 
                    "propsheet.editorTabName");
                mTabbedPane.addTab(propSheetTabLabel, 
                    mPropSheetView.getComponent());
                mTabbedPane.addTab(editorTabLabel, customPanel);

                //add tag modif panel instead of property view                
                setModifComponent(mTabbedPane);
                modifComponentChanged = true;
            }
            else {
                //replace existing tag edit panel with the new one
                mTabbedPane.setComponentAt(CUSTOM_PANEL_TAB_INDEX, customPanel);
            }
            // Index 1 is the custom tab; it is brought to the front on every sync that has a
            // custom panel.
            mTabbedPane.setSelectedIndex(1);
            mTabbedPane.setIconAt(CUSTOM_PANEL_TAB_INDEX, 
                new ImageIcon(TagEditUtil.getElemImage(mCurrentElem)));
            mTabbedPane.addChangeListener(this);
            mTabbedPane.invalidate();
            mTabbedPane.validate();
            mHasCustomPanel = true;            
        }
        else {
            //we have no custom editor panel (not a tag, editor doesn't support
            //it, etc) -- show the regular property panel
            if (mHasCustomPanel || mRootPanel.getComponentCount() == 0) {
                // A component count of zero means the root is still empty on the first sync, so
                // the prop sheet must be installed even though mHasCustomPanel is false.
                setModifComponent(mPropSheetView.getComponent());
                modifComponentChanged = true;
            }
            
            // Refreshed on every sync, even when the component itself was not swapped.
            mPropSheetView.showElem(mCurrentElem, mActivePane);
            mHasCustomPanel = false;
        }
        
        //update "external element" info message
        boolean infoPanelChanged = syncInfoPanel();
        if (modifComponentChanged || infoPanelChanged) {
            //invalidate root panel if component is different or the info
            //panel changed
            mRootPanel.invalidate();
            mRootPanel.validate();

            // syncInfoPanel reports true whenever the message is shown, so every sync of an
            // external element relayouts and repaints.
            if (infoPanelChanged) {
                //if the info panel changed, do layout and repaint
                mRootPanel.doLayout();
                mRootPanel.repaint();
            }
        }
    }
    
    //sets the component that shows modification pane or property view
    private void setModifComponent(JComponent component)
    {
        // mInfoPane sits in row 1 under the modification component in row 0 and takes only
        // horizontal space, while the modification component takes all spare room.
        if (mModifPaneConstraints == null) {
            mModifPaneConstraints = new GridBagConstraints();
            mModifPaneConstraints.gridx = 0;
            mModifPaneConstraints.gridy = 0;
            mModifPaneConstraints.weightx = 1.0;
            mModifPaneConstraints.weighty = 1.0;
            mModifPaneConstraints.anchor = GridBagConstraints.NORTHWEST;
            mModifPaneConstraints.fill = GridBagConstraints.BOTH;
        }
        if (mInfoPaneConstraints == null) {
            mInfoPaneConstraints = new GridBagConstraints();
            mInfoPaneConstraints.gridx = 0;
            mInfoPaneConstraints.gridy = 1;
            mInfoPaneConstraints.anchor = GridBagConstraints.NORTHWEST;
            mInfoPaneConstraints.fill = GridBagConstraints.HORIZONTAL;
            mInfoPaneConstraints.insets = new Insets(10, 3, 10, 3);
        }
        // removeAll also drops mInfoPane, which is why it is re-added after the new component.
        if (mRootPanel.getComponentCount() != 0) {
            mRootPanel.removeAll();
        }
        mRootPanel.add(component, mModifPaneConstraints);
        mRootPanel.add(mInfoPane, mInfoPaneConstraints);
    }
    
    //syncs up the visibility and the text of the "external element message";
    //returns true if the visibility changes or the message is shown
    private boolean syncInfoPanel() 
    {
        //check if the current element is external (e.g. from JSP include)
        String includeUri = null;
        // mCurrentElem may be null when nothing is targeted; the message is then hidden.
        if (mCurrentElem != null && mCurrentElem.isExternal()) {
            IncludeElem includeElem = 
                DocumentUtil.getIncludingElem(mCurrentElem);
            if (includeElem != null) {
                includeUri = includeElem.getIncludeUri();
            }
        }

        //if includeUri is not null, we have info pane, otherwise we don't
        boolean isVisible = (includeUri != null);
        boolean changed = (isVisible != mInfoPane.isVisible());
        if (changed) {
            mInfoPane.setVisible(isVisible);
        }
        
        if (isVisible) {
            String msg = NitroxResourceUtil.getInstance().
                getMessage(ResourceKeys.baseName(), 
                    "externalReadOnlyMsg", includeUri);
            SwingUtil.setlHtmlPaneContent(mInfoPane, msg);
        }
        // Returns true while the message is shown, not only when visibility flips, because the
        // text may have changed with the element.
        return (changed || isVisible);
    }
    
    //tracks the active pane and re-syncs when its custom editor support
    //differs from what is currently shown
    private void paneChanged(DocEditor docEditor) 
    {
        // The new pane is stored before any re-sync so that getCustomPanelComponent sees it. On
        // the first call oldPane is null and nothing is rebuilt.
        EditorPane oldPane = mActivePane;
        mActivePane = docEditor.getActivePane();
        if (oldPane != null) {
            //if custom editor support changes, re-sync our custom panel too
            if (mHasCustomPanel != (mActivePane == null ||
                mActivePane.getEditor().supportsCustomElemEditor())) 
            {
                syncElement();
            }
        }
    }

    /**
     * @see com.m7.wide.doceditor.TargetElementListener#targetElementChanged(DocumentElement)
     */
    public synchronized void targetElementChanged(DocumentElement elem)
    {
        // Identity check: re-targeting the same element does not rebuild the panels.
        if (mCurrentElem != elem) {
            mCurrentElem = elem;        
            syncElement();
        }
    }

    /**
     * @see javax.swing.event.ChangeListener#stateChanged(ChangeEvent)
     */
    public void stateChanged(ChangeEvent e)
    {
        assert e.getSource() == mTabbedPane;
        
        //get the selected tab. If the property view tab is selected, update it,
        //and if the tag editor is selected, update that tab
        int index = mTabbedPane.getSelectedIndex();
        if (index == PROP_SHEET_TAB_INDEX) {
            mPropSheetView.showElem(mCurrentElem, mActivePane);
        }
        else {
            // Selecting the custom tab rebuilds its panel from scratch, so it reflects the
            // element's current attributes.
            mTabbedPane.setComponentAt(CUSTOM_PANEL_TAB_INDEX, 
                getCustomPanelComponent());
        }                
    }

    /**
     * @see com.m7.wide.mldoc.DocumentListener#documentReplace(ReplaceEvent)
     */
    public void documentReplace(ReplaceEvent event)
    {
    }

    /**
     * @see com.m7.wide.mldoc.DocumentListener#elementAttributesModified
     */
    public void elementAttributesModified(DocumentElement elem, Map oldAttributes, String oldTagText)
    {
        if (elem == mCurrentElem) {
            //if the custom editor tab is currently showing, sync up the
            //editor panel state. otherwise, we have the property view
            //currently showing, so we update that
            if (mHasCustomPanel && mTabbedPane.getSelectedIndex() == 1) {                
                // syncElement keeps the custom tab in front. When the prop sheet tab is in front,
                // only the prop sheet is refreshed; the custom tab is rebuilt by stateChanged once
                // it is selected.
                syncElement();
            }
            else {
                mPropSheetView.showElem(mCurrentElem, mActivePane);
            }            
        }
    }

    /**
     * @see com.m7.wide.mldoc.DocumentListener#documentRootChanged(RootChangedEvent)
     */
    public void documentRootChanged(RootChangedEvent event)
    {
        //re-calculate the target element for the new root
        mElemSelector.recomputeTargetElement();
    }

    /**
     * @see com.m7.wide.mldoc.DocumentListener#documentPropertyChanged(String)
     */
    public void documentPropertyChanged(String property)
    {
    }

    /**
     * @see com.m7.wide.doceditor.DocEditorListener#handleEditorEvent(DocEditorEvent)
     */
    public void handleEditorEvent(DocEditorEvent event)
    {
        //active pane changed
        if (event.getType() == DocEditorEvent.PANE_CHANGED) {
            paneChanged(event.getEditor());
        }
    }

    /**
     * @see HyperlinkListener#hyperlinkUpdate(HyperlinkEvent)
     */
    public void hyperlinkUpdate(HyperlinkEvent e)
    {
        //if clicked on the "view/edit the external element" link, open the
        //element's marker
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED
            && mCurrentElem.isExternal()) {
            // Any activated link opens the marker; the link target itself is not examined.
            new ElemMarker(mCurrentElem).open();
        }
    }    
}
