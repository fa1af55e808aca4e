package com.m7.wide.jstudio.bind;

import com.m7.swing.ActionLabel;
import com.m7.swing.RowPanel;
import com.m7.util.ObjectUtil;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.jstudio.util.LabeledPopup;
import com.m7.wide.jstudio.util.OkDialog;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.elemkit.ResourceBaseNameElem;
import com.m7.wide.webapp.Localizer;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A dialog panel that allows the user to select a key within a ResourceBundle.
 * The resource keys are shown in a collapsable tree.
 */
class ResourcePanel extends JPanel 
{
   private Document mDocument;    // document raw data
   private DocumentElement mElement;

   private ResourceKeyTree mResourceKeyTree;
   private JList mBundleList;

   private String mBasename;
   private String mPluginType;
   /**
    * Stays null when no localizer contributed a bundle; the new-key action is then disabled.
    */
   private String mDefaultPluginType;  // plugin type for default basename
   private String mDefaultBaseName;
   /**
    * When true, list items append their plugin type to tell same-named bundles apart.
    */
   private boolean mHasMultiplePlugins;
   
   private static final String VIEW_PREF_KEY = "rsrcBundleView";

   /**
    * ResourcePanel constructor.
    * @param document where to find the Localizer and hence resources.
    * @param element for which we are trying to bind to a resource. If null,
    *  then don't filter by cooridnator type.
    * @param filter optional filter for filtering the localizers.
    */
   public ResourcePanel(Document document, DocumentElement element, int refOffset, ResourceFilter filter)
   {
      super(new GridBagLayout());
      mDocument = document;
      mElement   = element;

      // Must run first: it sets mBundleList and the default plugin type and base name used below,
      // and fills column 0 when the list is shown.
      addBundleList(filter);

      // add descr line
      JLabel label = new JLabel(NitroxResourceUtil.getInstance()
         .getMessage(ResourceKeys.baseName(), "bind.resource.desc"));
      add(label, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));

      // add view label
      JPanel popup = new LabeledPopup("View:")
      {
         protected JPopupMenu getMenu()
         {
            return ResourcePanel.this.getViewMenu();
         }
      };
      add(popup, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 10), 0, 0));

      // add resource tree table
      RowPanel rsrcTreePanel = new RowPanel();
      mResourceKeyTree = new ResourceKeyTree();

      JScrollPane scroller = new JScrollPane(mResourceKeyTree);
      scroller.setMinimumSize(OkDialog.DEFAULT_PANEL);
      scroller.setPreferredSize(OkDialog.DEFAULT_PANEL);
      scroller.setMaximumSize(OkDialog.DEFAULT_PANEL);
      rsrcTreePanel.add(scroller);

      NewResourceKeyAction action = new NewResourceKeyAction(this);
      rsrcTreePanel.add(new ActionLabel(action));

      add(rsrcTreePanel, new GridBagConstraints(1, 1, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 10, 10, 10), 0, 0));

      // Selecting fires the list listener, which calls setBasenameKey and so needs
      // mResourceKeyTree. That is why this comes after the tree is created.
      if (mBundleList != null && mBundleList.getModel().getSize() > 0)
      {
         mBundleList.setSelectedIndex(0); // make sure one selected
      }

      if (mDefaultPluginType == null)
         action.setEnabled(false);
   }

   /**
    * Return document that hosts/contains localizer.
    */
   public Document getDocument()
   {
      return mDocument; 
   }

   /**
    * Adds the bundle list (and accompanying label) to the dialog unless
    * there is no bundle, only one bundle that the localizer does not
    * display, or the filter hides the bundle panel.
    */
   private void addBundleList(ResourceFilter filter)
   {
      // Reset before scanning, so the defaults reflect only the localizers that pass the filters
      // below.
      mDefaultPluginType = null;
      mDefaultBaseName = null;
      mHasMultiplePlugins = false;

      // iterate the localizers and create a list item for each bundle associated with each localizer
      Localizer elementLocalizer = null;
      List bundleListItems = new ArrayList();
      Localizer[] localizers = mDocument.getCompoundLocalizer().getLocalizers();
      for (int i = 0; i < localizers.length; i++)
      {
         Localizer localizer = localizers[i];

         // check the filter (if any)
         String pluginType = localizer.getPlugin().getMetaData().getPluginType();
         // The plugin-type filter applies only when the filter names a type.
         if (filter != null && filter.getLocalizerPluginType() != null)
         {
            if (!filter.getLocalizerPluginType().equals(pluginType))
               continue;
         }

         // check the element (if any)
         if (mElement != null)
         {
            // With an element given, skip localizers whose binder for this document type cannot
            // bind it to a resource.
            if (!localizer.getPlugin().getDocBinder(mDocument.getMetaData().getDocumentType()).canBindToRsrc(mElement))
               continue;
         }

         Collection baseNames = localizer.getBaseNames();
         // Ends up as the last localizer that passed the filters, even one with no base names;
         // only its displaySingleResource setting is consulted below.
         elementLocalizer = localizer;
         for (Iterator iter = baseNames.iterator(); iter.hasNext(); )
         {
            BundleListItem bli = new BundleListItem((String) iter.next(), pluginType);
            bundleListItems.add(bli);
            // The first listed bundle fixes the default plugin type. The default base name is that
            // localizer's own default, not necessarily the first item's name.
            if (mDefaultPluginType == null)
            {
               mDefaultPluginType = bli.mPluginType;
               mDefaultBaseName = localizer.getDefaultBaseName();
            }
         }
      }

      // create a bundle list item for the java base name (if any)
      ResourceBaseNameElem baseNameElem = mDocument.getResourceBaseNameElem();
      if (baseNameElem != null)
      {
         String baseName = baseNameElem.getBaseName();
         if (baseName != null)
         {
            BundleListItem bli = new BundleListItem(baseName, baseNameElem.getLocalizerPluginType());
            // Items are equal when both base name and plugin type match. The document's base name
            // is moved to the front and becomes the default only if it is not already listed.
            if (!bundleListItems.contains(bli))
            {
               bundleListItems.add(0, bli); // make it the first item
               mDefaultPluginType = bli.mPluginType;
               mDefaultBaseName = bli.mBaseName;
            }
         }
      }

      // if more than one plugin type, then mark as "has multiple plugins"
      for (int i = 0; i < bundleListItems.size() - 1; i++)
      {
         BundleListItem bli1 = (BundleListItem) bundleListItems.get(i);
         BundleListItem bli2 = (BundleListItem) bundleListItems.get(i + 1);
         if (!bli1.mPluginType.equals(bli2.mPluginType))
         {
            mHasMultiplePlugins = true; 
            break;
         }
      }

      // With no items, mBundleList stays null; setBasenameKey checks for that.
      if (bundleListItems.size() == 0)
         return; // nothing to do

      if (bundleListItems.size() == 1)
      {
         // if only one bundle, and not "use always" then won't display list panel
         if (elementLocalizer == null || !elementLocalizer.displaySingleResource())
            return;
      }

      // if filtered out (through customization), then don't display the bundle panel
      if (filter != null && !filter.showBundlePanel())
         return;

      // create bundle list
      mBundleList = new JList(bundleListItems.toArray())
      {
         // locationToIndex returns -1 on an empty list. The tooltip gives the full base name,
         // since toString may shorten it.
         public String getToolTipText(MouseEvent evt)
         {
            int index = locationToIndex(evt.getPoint());
            if (index < 0)
               return null;
            BundleListItem bli = (BundleListItem) getModel().getElementAt(index);
            return bli.mBaseName;
         }
      };
      mBundleList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      mBundleList.setToolTipText(""); // so get tool tip is called
      mBundleList.getSelectionModel().addListSelectionListener(new ListSelectionListener()
      {
         public void valueChanged(ListSelectionEvent e)
         {
            BundleListItem selItem = (BundleListItem) mBundleList.getSelectedValue();
            setBasenameKey(selItem.mBaseName, null, selItem.mPluginType);
         }
      });

      // add title of the bundle list
      JLabel bundleLable = new JLabel(NitroxResourceUtil.getInstance()
         .getMessage(ResourceKeys.baseName(), "bind.resource.bundles"));
      add(bundleLable, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(5, 10, 5, 0), 0, 0));

      JScrollPane scroller = new JScrollPane(mBundleList);
      // Copy so the shared DEFAULT_PANEL size is not changed. The list is 200 wide and as tall as
      // the key tree.
      Dimension dim = new Dimension(OkDialog.DEFAULT_PANEL);
      dim.width = 200;
      scroller.setMinimumSize(dim);
      scroller.setPreferredSize(dim);
      scroller.setMaximumSize(dim);
      add(scroller, new GridBagConstraints(0, 1, 1, 1, 0.5, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 10, 10, 0), 0, 0));
   }

   /**
    * Expose the resource key tree (might be flat list).
    */
   public ResourceKeyTree getResourceKeyTree()
   {
      return mResourceKeyTree; 
   }

   /**
    * Select the list item for the given base name and set the resource tree
    * to use the associated bundle.
    * @param key default key to select (use null if no default)
    * @param pluginType plugin type to associate with bundle
    */
   public void setBasenameKey(String basename, String key, String pluginType)
   {
      // Null arguments fall back to the defaults from addBundleList. If either is still null,
      // nothing changes.
      if (pluginType == null)
         pluginType = mDefaultPluginType;
      if (basename == null)
         basename = mDefaultBaseName;
      if (pluginType == null || basename == null)
         return;

      mBasename = basename;
      mPluginType = pluginType;
      if (basename == null)
         return;

      if (mBundleList != null)
      {
         BundleListItem bli = new BundleListItem(basename, pluginType);
         // Re-selecting only when different stops a loop. setSelectedValue fires the listener,
         // which calls back here with the same item, and this check then ends the cycle.
         if (!ObjectUtil.equalObjects(bli, mBundleList.getSelectedValue()))
            mBundleList.setSelectedValue(bli, true);
      }

      Localizer localizer = mDocument.getCompoundLocalizer().getLocalizerByPluginType(pluginType);
      ResourceBundle bundle = localizer.getResourceBundle(basename, DocumentUtil.getDocLocale(mDocument));
      
      // Stored view preference, defaulting to the keys view. It is ignored if the model already
      // holds this bundle.
      int viewType = WideEnv.getEnv().getPreferenceManager().getInt(VIEW_PREF_KEY, ResourceKeyTree.RESOURCE_KEYS_VIEW);
      mResourceKeyTree.initialize(bundle, viewType);

      // The key is applied after the tree is rebuilt, since rebuilding drops the selection.
      if (key != null)
         mResourceKeyTree.setKey(key);
   }

   /**
    * Get the currently selected basename.
    */
   public String getBasename()
   {
      return mBasename;
   }

   /**
    * Get the currently select key.
    */
   public String getKey()
   {
      return mResourceKeyTree.getKey();
   }

   public String getLocalizerPluginType()
   {
      return mPluginType; 
   }

   /**
    * Returns false if selection is not a valid resource key (e.g. null or not a leaf).
    */
   public boolean isSelectionValid()
   {
      TreePath path = mResourceKeyTree.getSelectionPath();
      if (path != null)
      {
         TreeNode node = (TreeNode) path.getLastPathComponent();
         // Only leaves count. In the keys tree view, a key that is also a prefix of other keys
         // (e.g. "a" beside "a.b") is an inner node and cannot be chosen.
         return node.isLeaf();
      }
      return false;
   }

   /**
    * Return the view menu used by the view LabeledPopup panel.
    */
   private JPopupMenu getViewMenu()
   {
      JPopupMenu menu = new JPopupMenu();
      menu.add(getViewMenuItem(NitroxResourceUtil.getInstance()
         .getMessage(ResourceKeys.baseName(), "bind.resource.keysView"), ResourceKeyTree.RESOURCE_KEYS_VIEW));
      menu.add(getViewMenuItem(NitroxResourceUtil.getInstance()
         .getMessage(ResourceKeys.baseName(), "bind.resource.valuesView"), ResourceKeyTree.RESOURCE_VALUES_VIEW));
      menu.add(getViewMenuItem(NitroxResourceUtil.getInstance()
         .getMessage(ResourceKeys.baseName(), "bind.resource.keysTreeView"), ResourceKeyTree.RESOURCE_KEYS_TREE_VIEW));
      return menu;
   }

   /**
    * Return a menu item that changes the view of the resource tree to
    * the passed value when selected.
    */
   private JMenuItem getViewMenuItem(String Label, final int viewType)
   {
      // The key is captured when the menu is built, not when an item is chosen.
      final String oldKey = mResourceKeyTree.getKey();
      Action action = new AbstractAction(Label)
         {
            public void actionPerformed(ActionEvent e)
            {
               // Rebuilding replaces every node and loses the selection, so the earlier key is
               // reselected.
               mResourceKeyTree.setViewType(viewType);
               if (oldKey != null)
                  mResourceKeyTree.setKey(oldKey);

               WideEnv.getEnv().getPreferenceManager().setInt(VIEW_PREF_KEY, viewType);
            }
         };
      JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(action);
      // The check mark shows the view type in use when the menu was built.
      menuItem.setState(mResourceKeyTree.getViewType() == viewType);
      return menuItem;
   }

   /**
    * Used to provide UI for a list item.
    */
   private class BundleListItem
   {
      public String mBaseName;
      public String mPluginType;

      public BundleListItem(String baseName, String pluginType)
      {
         mBaseName = baseName;
         mPluginType = pluginType;
      }

      public String toString()
      {
         String s = ObjectUtil.getClassName(mBaseName);
         if (mHasMultiplePlugins)
            s += " (" + ObjectUtil.getClassName(mPluginType) + ")";
         return s;
      }

      /**
       * Equality on base name and plugin type is what contains and setSelectedValue rely on.
       */
      public boolean equals(Object obj)
      {
         if (!(obj instanceof BundleListItem))
            return false;
         BundleListItem bli = (BundleListItem) obj;
         return bli.mBaseName.equals(mBaseName) && bli.mPluginType.equals(mPluginType);
      }

   }

}
