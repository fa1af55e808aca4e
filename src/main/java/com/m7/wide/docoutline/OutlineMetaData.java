/*
 * Loads outline-view configuration from an XML file at a URL into a tree of NodeMetaData. Parsing
 * reads the optional label-provider class, the expand-all flag and nested "node" elements. It
 * keeps only nodes matching the document's version and resolves each node's label, icon, tag path
 * and tag class. The tree can then be flattened depth-first, or queried for the tag classes it
 * mentions. No metadata is cached, so each call to getOutlineMetaData parses the file again.
 */
package com.m7.wide.docoutline;

import com.m7.core.PluginAwareClassFinder;
import com.m7.util.XmlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.MetaDataUtil;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagLibBinding;
import com.m7.wide.mldoc.xml.TagPath;
import com.m7.wide.mldoc.xml.XmlDocument;
import com.m7.wide.webapp.WebAppPluginMetaData;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

// ***************************************************************
//  OutlineMetaData
// ---------------------------------------------------------------
/**
 * Meta-data for the outline view model.
 *
 */
public class OutlineMetaData
{
    /**
     * Top-level NodeMetaData entries; an empty immutable list when the file defines no "node"
     * elements.
     */
    private List mRootNodes;
    /**
     * Null unless the file names a label-provider class that loaded and instantiated successfully.
     */
    private OutlineLabelProvider mLabelProvider;
    private boolean mExpandAll;
    private String mOwnerPlugin;


    public List getRootNodes()
    {
        return mRootNodes;
    }


    /**
     * Pre-order flattening: each node comes before its descendants, and siblings keep file order.
     */
    public List getAllNodes()
    {
        List nodes = new ArrayList();
        List rootNodes = getRootNodes();
        int n = rootNodes.size();

        for (int i = 0; i < n; i++)
        {
            NodeMetaData node = (NodeMetaData)rootNodes.get (i);
            addNode (node, nodes);
        }

        return nodes;
    }


    private void addNode (NodeMetaData node, List nodes)
    {
        nodes.add (node);

        List childNodes = node.getChildNodes();
        int n = childNodes.size();

        for (int i = 0; i < n; i++)
        {
            NodeMetaData childNode = (NodeMetaData)childNodes.get (i);
            addNode (childNode, nodes);
        }
    }


    /**
     * Nodes without a resolved tag class are skipped. Duplicates are kept, so two nodes naming the
     * same tag add its class twice.
     */
    public Class[] getTagClasses()
    {
        List classes = new ArrayList();
        List nodes = getAllNodes();
        int n = nodes.size();

        for (int i = 0; i < n; i++)
        {
            NodeMetaData node = (NodeMetaData)nodes.get (i);
            Class tagClass = node.getTagClass();

            if (tagClass != null)
            {
                classes.add (tagClass);
            }
        }

        return (Class[])classes.toArray (new Class[classes.size()]);
    }


    public OutlineLabelProvider getLabelProvider()
    {
        return mLabelProvider;
    }


    public boolean isExpandAll()
    {
        return mExpandAll;
    }


    /**
     * Returns null for a null URL or when the XML cannot be read; otherwise it returns freshly
     * parsed metadata.
     */
    public static OutlineMetaData getOutlineMetaData (URL url, XmlDocument document)
    {
        if (url == null)
        {
            return null;
        }

        // This doesn't attempt to cache metadata for multiple documents at the moment.
        OutlineMetaData metadata = parse (url, document);

        return metadata;
    }


    private static OutlineMetaData parse (URL url, XmlDocument document)
    {
        Element rootNode;

        try
        {
            rootNode = XmlUtil.parse (url);
        }
        catch (IOException ex)
        {
            LogMgr.getUnhandledExceptionLogger().error ("OutlineMetaData.parse: ", ex);
            return null;
        }

        OutlineMetaData md = new OutlineMetaData();
        // The plugin owning the URL is recorded so the label-provider class is looked up in that
        // plugin's context.
        md.mOwnerPlugin = WideEnv.getEnv().determinePlugin (url);

        String defaultBundle = XmlUtil.getTagText (rootNode, "default-bundle");

        String labelProviderClassName = XmlUtil.getTagText (rootNode, "label-provider");

        if (labelProviderClassName != null)
        {
            try
            {
                // A bad class name, a failed instantiation or a wrong type is logged, and parsing
                // continues without a label provider.
                md.mLabelProvider = (OutlineLabelProvider)PluginAwareClassFinder.getClass (labelProviderClassName, md.mOwnerPlugin).newInstance();
            }
            catch (Exception ex)
            {
                LogMgr.getUnhandledExceptionLogger().error ("OutlineMetaData.parse: ", ex);
            }
        }

        md.mExpandAll = XmlUtil.getElemBoolAttrValue (rootNode, "expand-all");
        md.mRootNodes = parseNodes (rootNode, defaultBundle, url, document, null);

        return md;
    }


    /**
     * Uses the web-app plugin's class loader for the URL's plugin when one exists, and otherwise
     * the document class's loader, to resolve label bundles. Only direct "node" children of
     * rootNode are read here; deeper ones are reached by recursion.
     */
    private static List parseNodes (Element rootNode, String defaultBundle, URL url, XmlDocument document, NodeMetaData parentNode)
    {
        String pluginID = WideEnv.getEnv().determinePlugin (url);
        ClassLoader loader = WebAppPluginMetaData.getWebAppPluginClassLoader (pluginID);

        if (loader == null)
        {
            loader = document.getClass().getClassLoader();
        }

        List nodeList = XmlUtil.getElementsByTagNameShallow (rootNode, "node");
        int countNodes = nodeList.size();

        if (countNodes == 0)
        {
            return Collections.EMPTY_LIST;
        }

        List mdList = new ArrayList (countNodes);

        for (int i = 0; i < countNodes; i++)
        {
            Element nodeElem = (Element)nodeList.get (i);

            // A node whose doc-version does not match document.getVersion() is skipped along with
            // its whole subtree.
            if (!MetaDataUtil.checkVersion (XmlUtil.getElemAttrValue (nodeElem, "doc-version"), document.getVersion()))
            {
                // Skip nodes that don't apply to this document version.
                continue;
            }

            NodeMetaData md = new NodeMetaData();
            md.mTagName = XmlUtil.getElemAttrValue (nodeElem, "tag");
            md.mShowAlways = XmlUtil.getElemBoolAttrValue (nodeElem, "show-always");
            // Selection syncing defaults to on when the attribute is absent.
            md.mSyncSel = XmlUtil.getElemBoolAttrValue (nodeElem, "sync-sel", true);
            md.mParent = parentNode;
            md.mLabel = MetaDataUtil.getRsrcText (XmlUtil.getFirstNamedElement (nodeElem, "label"), defaultBundle, loader);

            String iconUri = XmlUtil.getTagText (nodeElem, "icon-uri");

            if (iconUri != null)
            {
                md.mIconUrl = MetaDataUtil.resolveRsrcUri (url, iconUri);
            }

            // A tag class is looked up only for labelled tag nodes, so unlabelled nodes contribute
            // nothing to getTagClasses.
            if ((md.mTagName != null) && (md.mLabel != null))
            {
                md.mTagClass = computeTagClass (md.mTagName, document);
            }

            if (md.mTagName != null)
            {
                // has-new-tag defaults to true exactly when the node has a label.
                md.mHasNewTagAction = XmlUtil.getElemBoolAttrValue (nodeElem, "has-new-tag", md.mLabel != null);

                // A tag node extends its parent's tag path with its own tag name, or starts a new
                // single-tag path at the top level or under a pathless parent.
                if ((parentNode != null) && (parentNode.mTagPath != null))
                {
                    md.mTagPath = parentNode.mTagPath.makeChildPath (md.mTagName);
                }
                else
                {
                    md.mTagPath = new TagPath (md.mTagName);
                }
            }
            else
            {
                // A node with no tag shares its parent's path, acting as a grouping node for its
                // children.
                md.mTagPath = parentNode.mTagPath;
            }

            // Recursion happens after this node's path is set, so children build their paths from
            // it.
            md.mChildNodes = parseNodes (nodeElem, defaultBundle, url, document, md);
            mdList.add (md);
        }

        return mdList;
    }


    /**
     * Looks up the document's tag library binding with a null prefix, then the tag's definition,
     * then loads the element class through the plugin-aware finder. Each missing step yields null,
     * and a load failure is logged and also yields null.
     */
    private static Class computeTagClass (String tagName, Document document)
    {
        TagLibBinding tlb = DocumentUtil.getTagLibBinding (document, (String)null);

        if (tlb == null)
        {
            return null;
        }

        TagDefinition td = tlb.getTagLibrary().getTagDefinition (tagName);

        if (td == null)
        {
            // A missing definition is treated as unexpected and trips the assertion when
            // assertions are enabled.
            assert false;
            return null;
        }

        String className = td.getElementClassName();

        if (className != null)
        {
            try
            {
                return PluginAwareClassFinder.getClass (className, td.getElementClassNamePluginID());
            }
            catch (Exception ex)
            {
                LogMgr.getUnhandledExceptionLogger().error ("OutlineMetaData.computeTagClass", ex);
                return null;
            }
        }
        else
        {
            return null;
        }
    }


    /**
     * One configured outline entry; its fields are filled only by parseNodes, since it has no
     * setters.
     */
    public static class NodeMetaData
    {
        private String mTagName;
        private boolean mShowAlways;
        private boolean mSyncSel;
        private Class mTagClass;
        private TagPath mTagPath;
        private String mLabel;
        private URL mIconUrl;
        private boolean mHasNewTagAction;
        /**
         * Null for root entries.
         */
        private NodeMetaData mParent;
        private List mChildNodes;


        public String getTagName()
        {
            return mTagName;
        }


        public Class getTagClass()
        {
            return mTagClass;
        }


        public NodeMetaData getParent()
        {
            return mParent;
        }


        public TagPath getTagPath()
        {
            return mTagPath;
        }


        public String getLabel()
        {
            return mLabel;
        }


        public URL getIconUrl()
        {
            return mIconUrl;
        }


        public boolean hasNewTagAction()
        {
            return mHasNewTagAction;
        }


        public List getChildNodes()
        {
            return mChildNodes;
        }


        public boolean isShowAlways()
        {
            return mShowAlways;
        }


        public boolean isSyncSelection()
        {
            return mSyncSel;
        }
    }
}
