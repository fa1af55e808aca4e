package com.m7.wide.jstudio.bind;

import com.m7.swing.ActionLabel;
import com.m7.swing.RowPanel;
import com.m7.util.SwingUtil;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.jstudio.util.OkDialog;
import com.m7.wide.mldoc.AttrValueUtil;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.BindingUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.elemkit.ResourceElem;
import com.m7.wide.webapp.ScriptingVariable;
import com.m7.wide.webapp.ValueReference;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Dialog used to show a set of variables and values that the user can
 * bind to
 */
public class BindDialog extends OkDialog
{
   /**
    * Bit flags for which panels to show. SHOW_BOTH is 0x03, and it is the only value that builds
    * the tabbed pane.
    */
   public static final int SHOW_VARIABLES = 0x01;
   public static final int SHOW_RESOURCES = 0x02;
   public static final int SHOW_BOTH = SHOW_VARIABLES | SHOW_RESOURCES;
   
   /**
    * Used when SHOW_VARIABLES is specified.  Object is bound literally to
    * a variable/property.
    */
   public static final int LITERAL = 0x01;
   
   private Document mDocument;
   private DocumentElement mElement; // for which we're binding
   private int mRefOffset;
   private int mFlags;
   private int mShowOptions;
   private BindDialogVarFilter mFilter;
   private ResourceFilter mResourceFilter;
   private VariablesTreeModel mVarTreeModel; // if non-null
   private String mVariablesPanelDesc; // variables-var panel description
   private List mVariablesPanelActions = new ArrayList(); // for variables-var panel
   
   private boolean mInited;
   private VariablesTree mVariablesTree;
   private ResourcePanel mResourcePanel;
   private JTabbedPane mTabbedPane;
   
   private static final int VARIABLE_INDEX = 0;
   private static final int RESOURCE_INDEX = 1;
   
   
   /**
    * @param refOffset the value reference offset at which this dialog is
    *                  being interacted.
    * @param filter if non-null, this object is used to filter the
    *               selection items.
    */
   public BindDialog(Document doc, int refOffset, int flags, 
      BindDialogVarFilter filter)
   {
      // Shows the variables panel only. There is no resource filter.
      this(doc, refOffset, flags, filter, null, SHOW_VARIABLES);
   }
   
   /**
    * @param refOffset the value reference offset at which this dialog is
    *                  being interacted.
    * @param filter May be used to filter the displayed resources.
    */
   public BindDialog(Document doc, int refOffset, int flags,
      ResourceFilter filter)
   {
      // Shows the resources panel only. There is no variable filter.
      this(doc, refOffset, flags, null, filter, SHOW_RESOURCES);
   }
    
   private BindDialog(Document doc, int refOffset, int flags, 
      BindDialogVarFilter filter, ResourceFilter resourceFilter, 
      int showOptions)
   {
      // An empty title makes checkInit pick a default title from the show options. A title set
      // before init is kept.
      super("");
      mDocument = doc;
      mRefOffset = refOffset;
      mFlags = flags;
      mShowOptions = showOptions;
      mFilter = filter;
      mResourceFilter = resourceFilter;
      mVariablesPanelDesc = NitroxResourceUtil.getInstance().getMessage(
         ResourceKeys.baseName(),
         "bind.variables.desc");
   }
   
   public Document getDocument()
   {
      return mDocument;
   }
   
   /**
    * Checks to see if needs to initialize its contents.
    */
   private void checkInit()
   {
      if (mInited)
         return;
         
      // Set before any building, so a call back into checkInit during construction returns at once
      // instead of building twice.
      mInited = true;
         
      // -- set the title -- //
      String title = getTitle();
      if ((title == null) || (title.length() == 0))
      {
         final String titleRsrcKey;
         if (mShowOptions == SHOW_VARIABLES)
            titleRsrcKey = "bindDlg.var.title";
         else if (mShowOptions == SHOW_RESOURCES)
            titleRsrcKey = "bindDlg.rsrc.title";
         else
            titleRsrcKey = "bindDlg.title";
            
         NitroxResourceUtil resourceUtil = NitroxResourceUtil.getInstance();
         setTitle(resourceUtil.getMessage(ResourceKeys.baseName(), titleRsrcKey));
      }
      
      // The resources tab is dropped only when both panels were asked for. The options then equal
      // SHOW_VARIABLES and the next branch builds the variables panel alone.
      if (mShowOptions == SHOW_BOTH) // if we may show resources
      {
         if (!hasResources()) // no resources defined
            // remove "show resources"
            mShowOptions &= ~SHOW_RESOURCES; 
      }
      
      if (mShowOptions == SHOW_VARIABLES)
         addCenter(getVariablesPanel(mFilter));
      else if (mShowOptions == SHOW_RESOURCES)
         addCenter(getResources(mResourceFilter));
      else if (mShowOptions == SHOW_BOTH)
      {
         // Tabs must be added in VARIABLE_INDEX, RESOURCE_INDEX order, because the show/is methods
         // select and test tabs by those indices.
         mTabbedPane = new JTabbedPane();
         
         mTabbedPane.addTab(NitroxResourceUtil.getInstance().getMessage(
               ResourceKeys.baseName(),
            "bind.variables"),
            DefaultAttrEditor.getValRefEditIcon(), 
            getVariablesPanel(mFilter));
         mTabbedPane.addTab(NitroxResourceUtil.getInstance().getMessage(
               ResourceKeys.baseName(),
            "bind.resources"), 
            DefaultAttrEditor.getRsrcEditIcon(), 
            getResources(mResourceFilter));
      
         addCenter(mTabbedPane);
      
         // Added after the tabs, so adding them fires no selection handling. The call at the end
         // of checkInit sets the initial OK state instead.
         mTabbedPane.addChangeListener(new ChangeListener()
            {
               public void stateChanged(ChangeEvent e)
               {
                  handleSelectionChanged();
               }
            });
      }
      
      // adjusts the size of this dialog to fit its contents -- necessary
      // since the contents have changed
      pack();
      
      handleSelectionChanged();
   }
   
   /**
    * False when the document has no compound base names and no resource base name element. Also
    * false when an element is set and cannot bind to a resource.
    */
   private boolean hasResources()
   {
      // -- first, determine whether there's anything defined -- //
      Collection baseNames = 
         mDocument.getCompoundLocalizer().getCompoundBaseNames();
      if (baseNames.isEmpty() && 
          (mDocument.getResourceBaseNameElem() == null))
         return false;
      
      if (mElement != null)
      {
         if (!BindingUtil.canBindToRsrc(mElement))
            return false;
      }
      
      return true;
   }
   
   /**
    * Actions are read only when the variables panel is built, so actions added after init are not
    * shown.
    */
   public void addVariablesPanelAction(Action action)
   {
      mVariablesPanelActions.add(action);
   }
   
   public void setVariablesPanelDesc(String desc)
   {
      // The description is read only while building the variables panel, so it must be set before
      // init.
      assert(!mInited);
      mVariablesPanelDesc = desc;
   }
   
   private JPanel getVariablesPanel(BindDialogVarFilter filter)
   {
      RowPanel panel = new RowPanel();
      panel.setBorder(new EmptyBorder(5, 10, 5, 10));
         
      // A model supplied through setVariablesTreeModel is used as is. The compound filter and the
      // scope element below then do not apply.
      VariablesTreeModel model = mVarTreeModel;
      if (model == null)
      {
         // Scope comes from the element when one is set. Otherwise a new element is placed at the
         // reference offset. A negative offset leaves no scope.
         DocumentElement scopeElement = null;
         if (mElement != null)
            scopeElement = mElement;
         else if (mRefOffset >= 0)
         {
            // scope element placed at the reference offset
            scopeElement = mDocument.createElement(5);
            scopeElement.setModelOffset(mRefOffset);
         }
         
         model = new VariablesTreeModel(mDocument, 
            new CompoundBindFilter(filter),
            scopeElement, false);
      }
      
      mVariablesTree = new VariablesTree(model);
      
      JComponent descComp; // description component
      // Text starting with "<html>" is shown in an HTML pane. Any other text goes in a plain
      // label.
      if (mVariablesPanelDesc.startsWith("<html>"))
         descComp = SwingUtil.createHtmlPane(mVariablesPanelDesc);
      else
         descComp = new JLabel(mVariablesPanelDesc);
         
      panel.add(descComp);
      
      JScrollPane scroller = new JScrollPane(mVariablesTree);
      // Min, preferred and max are all equal, so the tree's scroller keeps a fixed size when the
      // dialog is packed.
      scroller.setMinimumSize(DEFAULT_PANEL);
      scroller.setPreferredSize(DEFAULT_PANEL);
      scroller.setMaximumSize(DEFAULT_PANEL);
      panel.add(scroller, new Insets(5, 0, 0, 0) /* top margin */);
      
      Iterator iter = mVariablesPanelActions.iterator();
      while (iter.hasNext())
      {
         Action action = (Action)iter.next();
         panel.add(new ActionLabel(action));
      }
      
      mVariablesTree.addMouseListener(new MouseAdapter() {
         public void mousePressed(MouseEvent e) { handleMousePressed(e); }
      });
      
      mVariablesTree.getSelectionModel().addTreeSelectionListener(
         new TreeSelectionListener()
         {
            public void valueChanged(TreeSelectionEvent e)
            {
               handleSelectionChanged();
            }
         });
         
      return panel;
   }
   
   private JPanel getResources(ResourceFilter resourceFilter)
   {
      mResourcePanel = new ResourcePanel(mDocument, mElement, mRefOffset, 
         resourceFilter);
      
      mResourcePanel.setBasenameKey(null, null, null);
      
      // add mouse listener for double-clicking
      mResourcePanel.getResourceKeyTree().addMouseListener(
         new MouseAdapter() {
            public void mousePressed(MouseEvent e) { handleMousePressed(e); }
         });
         
      // add selection listener
      mResourcePanel.getResourceKeyTree().getSelectionModel().
         addTreeSelectionListener(
         new TreeSelectionListener()
         {
            public void valueChanged(TreeSelectionEvent e)
            {
               handleSelectionChanged();
            }
         });
         
      return mResourcePanel;
   }
   
   private void showVariables()
   {
      if (mTabbedPane != null)
         mTabbedPane.setSelectedIndex(VARIABLE_INDEX);
   }
   
   /**
    * With tabs, this follows the selected tab. Without tabs, it is true only if the variables
    * panel was built. Before init it is false.
    */
   protected boolean isShowVariables()
   {
      if (mTabbedPane != null)
         return VARIABLE_INDEX == mTabbedPane.getSelectedIndex();
      return mVariablesTree != null;
   }
   
   private void showResources()
   {
      if (mTabbedPane != null)
         mTabbedPane.setSelectedIndex(RESOURCE_INDEX);
   }
   
   /**
    * With tabs, this follows the selected tab. Without tabs, it is true only if the resources
    * panel was built. Before init it is false.
    */
   protected boolean isShowResources()
   {
      if (mTabbedPane != null)
         return RESOURCE_INDEX == mTabbedPane.getSelectedIndex();
      return mResourcePanel != null;
   }
   
   /**
    * Optionally set the element for which we're binding.  This is used
    * in resource bundle lookup to determine the scoped bundles
    * available to the JBean.
    */
   public void setElement(DocumentElement elem)
   {
      assert(!mInited);
      mElement = elem;
   }
   
   /**
    * If the variables-tree/variables are initialized separately, it can 
    * be set by calling this method.
    */
   public void setVariablesTreeModel(VariablesTreeModel model)
   {
      assert(!mInited);
      mVarTreeModel = model;
   }
   
   public VariablesTree getVariablesTree()
   {
      checkInit();
      return mVariablesTree;
   }
   
   /**
    * @param showOptions This value can be SHOW_VARIABLES, SHOW_RESOURCES,
    *        or SHOW_BOTH.
    */
   public void setShowOptions(int showOptions)
   {
      assert(!mInited);
      mShowOptions = showOptions;
   }
   
   /**
    * Given an AttributeValue and an element, sets the dialog's selected
    * variable-tree value reference.
    * @param elem the element to which av corresponds
    */
   public void setAttributeValue(AttributeValue av, DocumentElement elem)
   {
      checkInit(); // force initialization before setting selection
      
      if (av != null)
      {
         assert(elem != null);
      
         ValueReference valRef = AttrValueUtil.getAttrValueRef(av, elem);
         
         // A resource element with a key takes precedence over a value reference in the same
         // attribute value.
         if ((av.getDocElement() instanceof ResourceElem) && 
            (((ResourceElem)av.getDocElement()).getResourceKey() != null))
         {
            showResources(); // set tab selection to resources tab
            
            // showResources does nothing without tabs. This check keeps a variables-only dialog
            // from touching the absent resource panel.
            if (isShowResources()) // checks bind dialog's option settings
            {
               ResourceElem rsrcElem = (ResourceElem)av.getDocElement();
               mResourcePanel.setBasenameKey(
                  rsrcElem.getBundleBaseName(), 
                  rsrcElem.getResourceKey(), 
                  rsrcElem.getLocalizerPluginType());
            }         
         }
         else if (valRef != null)
         {
            showVariables(); // set tab selection to variables tab
            
            if (isShowVariables()) // checks bind dialog's option settings
               mVariablesTree.setSelectedValRef(valRef);
         }
         
         handleSelectionChanged(); // update OK-button enabled state
      }
   }
   
   /**
    * @return an attribute value representing the currently selected
    *         value reference or resource key, or null if nothing
    *         is selected.
    */
   public AttributeValue getAttributeValue()
   {
      // The resource branch is taken whenever the variables panel is not the one shown.
      if (isShowVariables()) // variable tree
      {
         ValueReference selected = mVariablesTree.getSelectedValRef();
         if (selected != null)
         {
            DocumentElement valRefElem =   
               BindingUtil.createValRefElem(selected, mDocument, mElement);
            assert(valRefElem != null);
            if (valRefElem != null)
               return AttrValueUtil.newElemAttrValue(valRefElem);
         }
      }
      else // resource key
      {
         String key = mResourcePanel.getKey();
         if (key != null)
         {
            DocumentElement rsrcElem = BindingUtil.createResourceElem(
               mResourcePanel.getBasename(), mResourcePanel.getKey(), 
               mResourcePanel.getLocalizerPluginType(),
               mDocument, mElement);
            assert(rsrcElem != null);
            if (rsrcElem != null)   
               return AttrValueUtil.newElemAttrValue(rsrcElem);
         }
      }   

      return null;
   }

   /**
    * @precondition isShowVariables()
    */
   public ValueReference getValueRef()
   {
      assert(isShowVariables());
   
      return mVariablesTree.getSelectedValRef();
   }
   
   public void setValueRef(ValueReference valRef)
   {
      checkInit(); // force initialization before setting selection
      
      assert(isShowVariables());
      // the variable tree is already initialized.
      mVariablesTree.setSelectedValRef(valRef);
   }
   
   /**
    * Convenience method to select a tree node based on the given element
    * and bean name/property-name pair.
    * @param beanProperty may be null
    */
   public void setBeanProperty(DocumentElement elem, String bean, 
      String beanProperty)
   {
      checkInit(); // force initialization before setting selection
      
      if (isShowVariables()) 
      {
         ValueReference valRef;
         // A null bean yields a null reference. elem is used only when bean is non-null.
         if (bean != null)
         {
            valRef = DocumentUtil.createValueRef(
               elem.getDocument(), 
               elem.getModelOffset(), 
               bean,
               beanProperty);
         }
         else
            valRef = null;
         
         setValueRef(valRef);
      }
   }

   public void setBasenameKey(String basename, String key, 
      String localizerPluginType)
   {
      checkInit(); // force initialization before setting selection
      
      if (isShowResources()) // check options
         mResourcePanel.setBasenameKey(basename, key, localizerPluginType);
   }

   public String getBasename()
   {
      if (isShowResources()) // check tab selection vs. options
         return mResourcePanel.getBasename();
      return null;
   }
   
   public String getKey()
   {
      if (isShowResources()) // check tab selection vs. options
         return mResourcePanel.getKey();
      return null;
   }

   /**
    * Requires the variables tree to be built. No selection is never valid.
    */
   protected boolean isSelectionValid()
   {
      ValueReference selected = mVariablesTree.getSelectedValRef();
   
      if (selected == null)
         return false;
         
      VariablesTreeModel model = (VariablesTreeModel)mVariablesTree.getModel();
      VariablesTreeFilter filter = model.getFilter();
      // the filter should be a dialog filter, but just to be safe
      // check to make sure
      if (filter instanceof BindDialogVarFilter)
         return ((BindDialogVarFilter)filter).isValidSelection(selected);
        
      return true;
   }
   
   /**
    * A double-click presses OK only on a valid leaf variable or a valid resource selection. Going
    * through doClick runs okPressed's checks again.
    */
   private void handleMousePressed(MouseEvent e)
   {
      if (e.getClickCount() == 2)
      {
         if (isShowVariables() && isSelectionValid())
         {
            VariablesTreeNode selNode = mVariablesTree.getSelectedNode();
            if (selNode != null)
            {
               if (selNode.isLeaf())
                  getOkButton().doClick();
            }
         }
         else if (isShowResources() && mResourcePanel.isSelectionValid())
            getOkButton().doClick();
      }
   }
   
   /**
    * Runs on init, on tab change, on either tree's selection change and after setAttributeValue.
    * It keeps the OK button in step with the shown panel.
    */
   protected void handleSelectionChanged()
   {
      if (isShowVariables())
         getOkButton().setEnabled(isSelectionValid());
      else if (isShowResources())
         getOkButton().setEnabled(mResourcePanel.isSelectionValid());
      else
         // no tab/panel selected - shouldn't happen
         getOkButton().setEnabled(false);
   }
   
   public void setVisible(boolean isVisible)
   {
      if (isVisible)
      {
         checkInit();
         
         // grab focus shortly after
         new Timer(300, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               ((Timer)e.getSource()).stop();
               if (isShowVariables())
                  mVariablesTree.requestFocus();
               else if (isShowResources())
                  mResourcePanel.getResourceKeyTree().requestFocus();
            }
         }).start(); 
      }
      
      super.setVisible(isVisible);
   }
   
   /**
    * Overridden to validate before pressing OK.
    */
   protected void okPressed()
   {
      // With tabs only one of these checks applies. Without tabs only the built panel's check
      // applies.
      if (isShowVariables())
      {
         if (!isSelectionValid())
            return;
      }
      if (isShowResources())
      {
         if (!mResourcePanel.isSelectionValid())
            return;
      }
      
      super.okPressed();
   }
      
   // ============ INNER CLASSES ==============
   
   private class CompoundBindFilter implements BindDialogVarFilter
   {
      private BindDialogVarFilter mUserFilter;
      
      public CompoundBindFilter(BindDialogVarFilter filter)
      {
         mUserFilter = filter;
      }
      
      public int acceptValueRef(ValueReference valRef)
      {
         // The element rule takes priority. When an element is set, the LITERAL flag is not
         // consulted.
         if (mElement != null) // if an element is specified
         {
            // we're binding it to this element, so filter-out
            if (!BindingUtil.canBindToValRef(mElement, valRef))
               return SKIP;
         }
         else if ((mFlags & LITERAL) != 0)
         {
            // we're setting the variable to a literal value,
            // so reject any scripting variable
            if (valRef.getVariable() instanceof ScriptingVariable)
               return SKIP;
         }
         
         // Reached only if the built-in rules did not reject. The user filter's answer is then
         // returned as is.
         if (mUserFilter != null)
            return mUserFilter.acceptValueRef(valRef);
            
         return ACCEPT;
      }
      
      public int acceptElement(DocumentElement element)
      {
         if (mUserFilter != null)
            return mUserFilter.acceptElement(element);
         
         return ACCEPT;
      }
   
      public boolean isValidSelection(ValueReference valRef)
      {
         if (mUserFilter != null)
            return mUserFilter.isValidSelection(valRef);
         return true;
      }
   }
}
