package com.m7.wide.project.artifact;

import com.m7.core.PluginAwareClassFinder;
import com.m7.util.AbstractUrlReader;
import com.m7.util.StringUtil;
import com.m7.util.UrlUtil;
import com.m7.util.XmlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.action.ActionManager;
import com.m7.wide.action.WideMenu;
import com.m7.wide.mldoc.MetaDataUtil;
import com.m7.wide.project.artifact.action.ArtifactAction;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppPluginMetaData;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/******************************************************************************
 * The meta data that describe a collection of Artifacts
 *****************************************************************************/
public class ArtifactMetadata extends AbstractUrlReader {

    /** Cached artifact meta data */
    private static Map sCache = new HashMap();


    private Map mCategoryCache = new HashMap();
    private URL mMetadataUrl = null;
    private String mDefaultBundle;
    private Map mArtifactGroupMetadata;
    private ArrayList mFilters;

    /** The action manager is the manager that has all the WideAction objects.
     * The artifact actions are registered in this manager, loaded from the actions file.
     */
    private ActionManager mActionManager;

    /** use a map to store action for different types of artifacts for double click action
     *  artifactType(String) -> actionId(String)
     */
    private Map mOpenActions;

    /** use a map to store actions for different types of artifacts
     *  artifactType(String) -> actionIds(Collection of String)
     */
    private Map mArtifactActions;

    /** use a map to store actions for different category
     *  categoryId(String) -> actionIds(Collection of String)
     */
    private Map mArtifactGroupActions;

    /** The file URL to load the action file from */
    private URL mActionUrl;

    /** The artifact definition class is instantiate and artifact definition is saved */
    private Map mArtifactDefs;

    /** The plugin the metadata belongs to, used to load the filter and definition classes */
    private String mParentPlugin;

    /** Xaminer Filters */
    private Map mXaminerFilters;

    /**************************************************************************
     * Create a new Artifact metadata
     *
     * @param mdUrl The url to the metadata to use.
     * @throws IOException if there is a problem loading the metadata.
     *************************************************************************/
    public ArtifactMetadata(URL mdUrl) throws IOException {
        super(mdUrl);
        mMetadataUrl = mdUrl;

        //
        // determine the plugin:
        //
        mParentPlugin = WideEnv.getEnv().determinePlugin(mMetadataUrl);
        if(mParentPlugin == null) {

            LogMgr.getUnhandledExceptionLogger().error(
                    "ArtifactMetadata, unable to determine plugin from url:" +  mMetadataUrl.toExternalForm());
        }
        // Runs after mParentPlugin is set, because loading the definition and filter classes goes
        // through that plugin. A null plugin is only logged, and loading still goes ahead with it.
        load();
    }

    /** 
     * Get the default bundle from the meta data
     * 
     * @return the name of the default bundle or null if no default.
     */
    public String getDefaultBundle() {
        return mDefaultBundle;
    }

    /**************************************************************************
     * Retrieve a menu given its ID
     *
     * @param id The id of the menu to retrieve
     * @return The menu whose ID is specified by id, or null if there is no action manager
     * {@link #getArtifactActions(String)}
     * {@link #getCategoryActions(String,String)}
     *************************************************************************/
    public WideMenu getMenu(String id) {
        if (mActionManager != null) {
            return mActionManager.getMenu(id);
        } else {
            return null;
        }
        
    }

    /**************************************************************************
     * Retrieve a action given its ID
     *
     * @param id The id of the action to retrieve
     * @return The action whose ID is specified by id, or null if there is no action manager
     * {@link #getArtifactActions(String)}
     * {@link #getCategoryActions(String,String)}
     *************************************************************************/
    public ArtifactAction getAction(String id) {
        if (mActionManager != null) {
            // Every action in the actions file that is fetched here must be an ArtifactAction, or
            // this cast throws ClassCastException.
            return (ArtifactAction)(mActionManager.getAction(id));
        } else {
            return null;
        }
        
    }

    /**
     * Retrieve the artifact filters
     *
     * @return The collection of artifact filters
     */
    public Collection getArtifactFilters() {
        // Never returns null, so callers can iterate without a check. The same holds for the other
        // collection getters.
        return mFilters == null ? Collections.EMPTY_LIST : mFilters;
    }

    /**
     * Get the fiter default state
     * @return Map filterName(String) -> filter defaultstate(Boolean)
     */
    public Map getXaminerFilters() {
        return (mXaminerFilters == null ? Collections.EMPTY_MAP : mXaminerFilters);
    }

    /**
     * @return Map artifactType(String) -> artifact definition
     */
    public Map getArtifactDefinitons() {
       return mArtifactDefs == null ? Collections.EMPTY_MAP : mArtifactDefs;
    }

    /**************************************************************************
     * Retrieve the list of categories for the given artifact type
     *
     * @param artifactType The type of artifact to get the categories for.
     * @return The list of {@link ArtifactCategory} for the given artifact type.
     *************************************************************************/
    public Collection getArtifactCategories(String artifactType) {
        if (mArtifactGroupMetadata == null) {
            return Collections.EMPTY_LIST;

        }
        // Results are cached per artifact type and never invalidated, since the groups do not
        // change after load(). A type with no categories caches EMPTY_LIST, so the scan runs once
        // per type. Callers get the cached instance itself, not a copy.
        Collection result = (Collection)mCategoryCache.get(artifactType);
        if (result == null) {
            Set set = mArtifactGroupMetadata.entrySet();
            Iterator iter = set.iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                // getParentType() is never null here, because parseGroups() skips groups without
                // parentType.
                if (((ArtifactCategory)entry.getValue()).getParentType().equals(artifactType)) {

                    if (result == null) {
                        result = new ArrayList();
                    }
                    result.add(entry.getValue());
                }
            }
            result = (result == null ? Collections.EMPTY_LIST : result);
            mCategoryCache.put(artifactType, result);
        }
        return result;
    }

    /**
     * Get the source for the artifact action file
     * @return the file url or null for no artifact action file
     */
    public URL getActionFileUrl() {
        return mActionUrl;
    }

    /**
     * Get the action Id for double click action
     * @param artifactType the artifact type
     * @return Action Id or null
     */
    public String getArtifactOpenActionId(String artifactType) {
        if (mOpenActions == null) {
            return null;
        } else {
            return (String)mOpenActions.get(artifactType);
        }
    }


    /**************************************************************************
     * Retrieve the list of actions for the given artifact type
     *
     * @param artifactType The type of artifact to get the actions for.
     * @return The list of action IDs for the given artifact type.
     *************************************************************************/
    public Collection getArtifactActions(String artifactType) {
        Collection result = null;
        if (mArtifactActions != null) {
            result = (Collection)mArtifactActions.get(artifactType);
        }
        return result == null ? Collections.EMPTY_LIST : result;
    }

    /**************************************************************************
     * Retrieve a collection of action IDs that are allowed to be performed on this
     * category it has been associated with.
     *
     * @param groupArtifactType the type of the category.
     * @param parentType the parent type of the category.
     * @return the action IDs or an empty list if no action is present
     *************************************************************************/
     public Collection getCategoryActions(String groupArtifactType, String parentType) {
        Collection result = null;
        if(mArtifactGroupMetadata != null && mArtifactGroupActions != null) {
               Set set = mArtifactGroupMetadata.entrySet();
               Iterator iter = set.iterator();
               while (iter.hasNext()) {
                   Map.Entry entry = (Map.Entry)iter.next();
                   // The first category matching both parent type and type id wins. Its actions
                   // are looked up by category id, which is the value listed in an artifact-action
                   // "groups" attribute.
                   if (((ArtifactCategory)entry.getValue()).getParentType().equals(parentType) &&
                           ((ArtifactCategory)entry.getValue()).getTypeId().equals(groupArtifactType))  {
                       result = (Collection)mArtifactGroupActions.get(((ArtifactCategory)entry.getValue()).getCategoryId());
                       break;
                   }
               }
        }

        return result == null ? Collections.EMPTY_LIST : result;
    }


    /**************************************************************************
     * Return all metadata for the web application plugins
     * @return the collection of metadata.
     *************************************************************************/
     public static ArtifactMetadata[] getAllArtifactMetada(WebApp webApp) {
        // With no web app, the generic app type is used and the per-plugin enabled check below is
        // skipped.
        String appType = webApp == null ?
                "com.m7.webapp.generic" : webApp.getMetaData().getAppType();

        List resultList = new ArrayList();

        List list = WebAppPluginMetaData.getAllMetaData(appType);

        Iterator iter = list.iterator();

        while (iter.hasNext()) {
          WebAppPluginMetaData pluginMd = (WebAppPluginMetaData)iter.next();
          
          // A disabled plugin is left out of the result, but any metadata already cached for its
          // URL stays in sCache.
          if(webApp != null && !webApp.getPlugin(pluginMd.getPluginType()).isEnabled()) {
              continue;
          }
          URL url = pluginMd.getArtifactUrl();
          if (url != null) {
            // One instance per metadata URL is shared by every web app whose plugins point at that
            // URL.
            ArtifactMetadata md = (ArtifactMetadata)sCache.get(url);
            if (md == null) {
              try {
                md = new ArtifactMetadata(url);
                sCache.put(url, md);
              } catch (IOException e) {
                LogMgr.getUnhandledExceptionLogger().error(e);
                continue;
              }
            }
            resultList.add(md);
          }
        }
        // The array keeps the order in which WebAppPluginMetaData.getAllMetaData() listed the
        // plugins.
        ArtifactMetadata[] result = (ArtifactMetadata[])resultList.toArray(new ArtifactMetadata[resultList.size()]);
        return result;
    }


    /**************************************************************************
     * Load the metadata from the metadata document
     * @throws IOException
     *************************************************************************/
    private void load() throws IOException {

        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
                doc = builder.parse(UrlUtil.getUrlFile(mMetadataUrl));
        } catch (Exception e) {
            // Any parser or factory failure comes out as an IOException carrying only the message.
            // getAllArtifactMetada() then skips that plugin and caches nothing for it, so the load
            // is tried again on the next call.
            throw new IOException(e.getMessage());
        }

        Element rootNode = doc.getDocumentElement();
        // Must be read before parseGroups(), which resolves each group name against this bundle.
        mDefaultBundle = XmlUtil.getTagText(rootNode, "default-bundle");

        parseGroups(rootNode);
        parseFilters(rootNode);

        String actionUri = XmlUtil.getTagText(rootNode, "actions-uri");
        if (actionUri != null) {
            mActionUrl = UrlUtil.resolveUri(mMetadataUrl, actionUri);
            // The action manager exists only when actions-uri is present. Without it, getMenu()
            // and getAction() return null.
            mActionManager = new ActionManager(mActionUrl);
        }

        parseOpenActions(rootNode);
        parseArtifactActions(rootNode);

        parseXaminerFilters(rootNode);

        parseArtifactDefClasses(rootNode);
    }

    private void parseArtifactActions(Element rootNode) {
        NodeList nodeList = rootNode.getElementsByTagName("artifact-action");
        int count = nodeList.getLength();
        if (count == 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            Element elem = (Element)nodeList.item(i);
            String types = XmlUtil.getElemAttrValue(elem, "types");
            String groups = XmlUtil.getElemAttrValue(elem, "groups");
            String actionId = XmlUtil.getElemAttrValue(elem, "action-id");
            // action-id is required. types and groups are each optional, and an entry with neither
            // registers nothing.
            if (actionId == null) {
                // skip this one
                continue;
            }

            // Both attributes are comma-separated lists. For example, types="a,b" with
            // action-id="x" maps a to [x] and b to [x].
            List typesList = StringUtil.strToList(types, ',', true);
            List groupsList = StringUtil.strToList(groups, ',', true);
            if (typesList != null && typesList.size() > 0) {
                if (mArtifactActions == null) {
                    mArtifactActions = new HashMap();
                }
                appendActionToMap(mArtifactActions, actionId, typesList);
            }
            if (groupsList != null && groupsList.size() > 0) {
                if (mArtifactGroupActions == null) {
                    mArtifactGroupActions = new HashMap();
                }
                appendActionToMap(mArtifactGroupActions, actionId, groupsList);
            }           
        }
    }

    private void appendActionToMap(Map actionsMap, String actionId, List list) {
        if (list == null || list.size() == 0) {
            return;
        }

        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            String s = (String)iter.next();
            Collection actions = (Collection)actionsMap.get(s);
            if (actions == null) {
                actions = new ArrayList();
                actionsMap.put(s, actions);
            }
            // A repeated action id for the same key is ignored, so each list holds ids in order of
            // first appearance.
            if (!actions.contains(actionId)) {
                actions.add(actionId);
                            }
            
        }
    }

    private void parseOpenActions(Element rootNode) {
        NodeList nodeList = rootNode.getElementsByTagName("artifact-open-action");
        int count = nodeList.getLength();
        if (count == 0) {
            return;
        }

        // getElementsByTagName() walks all descendants in document order. A later open action for
        // the same type replaces an earlier one.
        mOpenActions = new HashMap();
        for (int i = 0; i < count; i++) {
            Element elem = (Element)nodeList.item(i);
            String type = XmlUtil.getElemAttrValue(elem, "type");
            String actionId = XmlUtil.getTagText(elem);
            if (type != null && actionId != null) {
                mOpenActions.put(type, actionId);
            }
        }
    }

    private void parseXaminerFilters(Element rootNode) {
        NodeList nodeList = rootNode.getElementsByTagName("xaminer-filter");
        int count = nodeList.getLength();
        if (count == 0) {
            return;
        }
        mXaminerFilters = new HashMap();
        for (int i = 0; i < count; i++) {
            Element elem = (Element)nodeList.item(i);
            String type = XmlUtil.getElemAttrValue(elem, "type");
            // A missing default-state means the filter starts on.
            boolean defaultIsOn = XmlUtil.getElemBoolAttrValue(elem, "default-state", true);
            mXaminerFilters.put(type, defaultIsOn ? Boolean.TRUE : Boolean.FALSE);
        }
    }

    private void parseArtifactDefClasses(Element rootNode) {
        NodeList nodeList = rootNode.getElementsByTagName("artifact-def");
        int count = nodeList.getLength();
        if (count == 0) {
            return;
        }

        mArtifactDefs = new HashMap();
        for (int i = 0; i < count; i++) {
            Element elem = (Element)nodeList.item(i);
            String type = XmlUtil.getElemAttrValue(elem, "type");

            String clazz = XmlUtil.getElemAttrValue(elem, "class");

            IArtifact artifact;
            try {
                // Any failure, including the class not implementing IArtifact, is logged and only
                // this definition is skipped. A later definition with the same type replaces an
                // earlier one.
                artifact = (IArtifact)PluginAwareClassFinder.getClass(clazz, mParentPlugin).newInstance();
            } catch (Throwable e) {
                 LogMgr.getUnhandledExceptionLogger().error(e);
                 continue;
            }
            mArtifactDefs.put(type, artifact.getArtifactDefinition());
        }

    }

    private void parseGroups(Element rootNode) {
        NodeList nodeList = rootNode.getElementsByTagName("artifact-group");
        int count = nodeList.getLength();
        if (count == 0) {
            return;
        }
        mArtifactGroupMetadata = new HashMap();

        for (int i = 0; i < count; i++) {
            Element elem = (Element)nodeList.item(i);
            // The name element text is resolved through the default bundle and the owning plugin's
            // loader. Groups whose name cannot be resolved are dropped below.
            String name = MetaDataUtil.getRsrcText(
                XmlUtil.getFirstNamedElement(elem, "name"),
                mDefaultBundle,
                getOwnerPluginLoader());

            String groupId = XmlUtil.getElemAttrValue(elem, "id");
            String type = XmlUtil.getElemAttrValue(elem, "type");
            String patentType = XmlUtil.getElemAttrValue(elem, "parentType");

            if (name == null || groupId == null || type == null || patentType == null) {
                // skip this one
                continue;
            }
            // An image URI that fails to resolve leaves imageUrl null, and the category is still
            // added.
            String imageUri = XmlUtil.getTagText(elem, "image-uri");
            URL imageUrl = null;
            if (imageUri != null) {
                    try {
                        imageUrl = MetaDataUtil.resolveRsrcUri(mMetadataUrl, imageUri);
                    } catch (Exception x) {
                        // ignore
                    }
            }
            ArtifactCategory cat = new ArtifactCategory(groupId, name, type, patentType, imageUrl);
            // Keyed by group id, so a duplicate id replaces the earlier group.
            mArtifactGroupMetadata.put(groupId, cat);
        }
    }

    /**
     * @param filterClassName the name of the filter class to instantiate
     * @return the filter instance or null if it could not be created
     */
    private IArtifactFilter createArtifactFilterInstance(String filterClassName) {
      // create an instance of the class
      if (filterClassName == null || filterClassName.length() == 0) {
          return null;
      }

      IArtifactFilter artifactFilter = null;
      try {
          // implement a filter class
          Class filterClass = PluginAwareClassFinder.getClass(filterClassName, mParentPlugin);
          artifactFilter = (IArtifactFilter)filterClass.newInstance();
      } catch (ClassNotFoundException e) {
          LogMgr.getUnhandledExceptionLogger().error("ArtifactMetadata.createArtifactFilterInstance", e);
      } catch (InstantiationException e) {
          LogMgr.getUnhandledExceptionLogger().error("ArtifactMetadata.createArtifactFilterInstance", e);
      } catch (IllegalAccessException e) {
          LogMgr.getUnhandledExceptionLogger().error("ArtifactMetadata.createArtifactFilterInstance", e);
      }

      return artifactFilter;
    }

    private void parseFilters(Element rootNode) {
        NodeList nodeList = rootNode.getElementsByTagName("artifact-filter");
        int count = nodeList.getLength();
        if (count == 0) {
            return;
        }
        mFilters = new ArrayList();

        for (int i = 0; i < count; i++) {
            Element elem = (Element)nodeList.item(i);
            IArtifactFilter filter;

            String filterClass = XmlUtil.getElemAttrValue(elem, "filterClass");
            filter = createArtifactFilterInstance(filterClass);
            // When filterClass is absent or cannot be instantiated, a plain ArtifactFilter is
            // built from the attributes, any of which may be null.
            if (filter == null) {

                String filterType = XmlUtil.getElemAttrValue(elem, "filterType");
                String realtion = XmlUtil.getElemAttrValue(elem, "relation");
                String targetType = XmlUtil.getElemAttrValue(elem, "targetType");

                filter = new ArtifactFilter(filterType, realtion, targetType);
            }
            mFilters.add(filter);
        }
    }


}
