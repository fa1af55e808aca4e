/*
 * Records, through an IArtifactCollectionMgr, the files that a document element refers to.
 * collectArtifacts is the entry point: link elements contribute their link URL, and other elements
 * pass each attribute and the body-text attribute through collectAttrArtifacts. That method sends
 * URI-typed attributes to tryCreateLink, which resolves them against the web app.
 * collectResourceRef handles resource-bundle keys, first offering the key to the enabled plugin's
 * artifact collectors and then adding every bundle file the matching localizer lists.
 */
package com.m7.wide.mldoc.internal;

import com.m7.util.UrlUtil;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.NestedTagAttrUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.ValidationUtil;
import com.m7.wide.mldoc.elemkit.IncludeElem;
import com.m7.wide.mldoc.html.LinkElem;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.IFileArtifact;
import com.m7.wide.project.artifact.collectors.IArtifactCollectionMgr;
import com.m7.wide.project.artifact.collectors.IArtifactCollector;
import com.m7.wide.webapp.Localizer;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppPlugin;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

public class TagCollector
    {
        public static void collectArtifacts(IArtifactCollectionMgr mgr, DocumentElement docElem)
            {

            // When the artifact being collected is a file, elements from any other document are
            // skipped by comparing its full-path URL with the document URL; other artifact kinds
            // are not filtered.
            IArtifact src = mgr.getArtifactFileBeignCollected();
            if (src instanceof IFileArtifact)
                {
                IFileArtifact f = (IFileArtifact)src;
                if (!f.getFullPathUrl().equals(docElem.getDocument().getDocumentUrl()))
                    {
                    return;
                    }
                }



            // A link element is recorded only through its link URL, and only when that maps to a
            // local file; its attributes are not scanned.
            if (docElem instanceof LinkElem)
                {
                LinkElem le = (LinkElem)docElem;
                URL url = le.getLinkUrl();
                File file = UrlUtil.getUrlFile(url);
                if (file != null) mgr.addReferencedFile(src, file, false, docElem, null, (byte)1);
                return; // we've handled it
                }

            // Elements reaching this point are cast to TagElem, so they must be tag elements, and
            // the tag definition is used without a null check.
            TagDefinition tagDef = docElem.getTagDefinition();
            Collection attributes = docElem.getAttributes();
            if (!attributes.isEmpty())
                {
                Iterator it = attributes.iterator();
                while (it.hasNext())
                    {
                    TagAttribute ta = (TagAttribute)it.next();
                    collectAttrArtifacts(src, mgr, (TagElem)docElem, ta);
                    }
                }

            // The body-text attribute is checked after the explicit attributes, even when the
            // attribute list is empty.
            TagAttribute ta = tagDef.getBodyTextAttribute();
            if (ta != null)
                {
                collectAttrArtifacts(src, mgr, (TagElem)docElem, ta);
                }
            }

        /**
         * Only the sub-types "uri" and "image-uri" yield references. A null sub-type adds nothing.
         * An include's page is recorded once, as its include (IncludeElem.collectArtifacts).
         */
        private static void collectAttrArtifacts(IArtifact src, IArtifactCollectionMgr mgr, TagElem docElem, TagAttribute tagAttr)
            {
            String subType = tagAttr.getSubType();
            if (subType != null && !(docElem instanceof IncludeElem))
                {
                if ("uri".equals(subType) || "image-uri".equals(subType))
                    {
                    collectUri(src, mgr, docElem, tagAttr);
                    }
                }
            }


        public static void collectUri(IArtifact src, IArtifactCollectionMgr mgr, TagElem docElem, TagAttribute tagAttr)
            {
            // The value comes from NestedTagAttrUtil and is passed through
            // ElementUtil.getFixedAttrValue before link resolution; a missing value adds nothing.
            AttributeValue attrVal = NestedTagAttrUtil.getAttributeValue(docElem, tagAttr);
            if (attrVal != null)
                {
                tryCreateLink(src, mgr, docElem, tagAttr.getName(), ElementUtil.getFixedAttrValue(docElem, attrVal));
                }
            }


        public static void collectResourceRef(IArtifact src, IArtifactCollectionMgr helper, DocumentElement elem, String attr, String bundleBaseName, String key, String pluginType)
            {
            // A null key adds nothing. The plugin collectors are told about the key before the
            // localizer is looked up, so they see it even when no localizer exists for pluginType.
            if (key == null) return;

            addResourceRef(src, helper, elem, attr, bundleBaseName, key, pluginType);

            Document document = elem.getDocument();
            Localizer l = document.getCompoundLocalizer().getLocalizerByPluginType(pluginType);

            if (l == null) return;

            // Each bundle URL that maps to a local file is added as a referenced file; a null
            // collection adds nothing.
            Collection c = l.getBundleUrls(bundleBaseName);
            if (c != null)
                {
                Iterator it = c.iterator();
                while (it.hasNext())
                    {
                    URL url = (URL)it.next();
                    File f = UrlUtil.getUrlFile(url);
                    if (f != null)
                        {
                        helper.addReferencedFile(src, f, true, elem, attr, (byte)4);
                        }
                    }
                }
            }


        private static void addResourceRef(IArtifact src, IArtifactCollectionMgr helper, DocumentElement elem, String attr, String bundleBaseName, String key, String pluginType)
            {
            WebApp wapp = elem.getDocument().getWebApp();
            WebAppPlugin plugin = wapp.getPlugin(pluginType);

            // An absent or disabled plugin gets nothing; otherwise every collector it lists
            // receives the same arguments.
            if (plugin == null || !plugin.isEnabled()) return;

            Collection c = plugin.getArtifactCollectors();
            if (c != null)
                {
                Iterator it = c.iterator();
                while (it.hasNext())
                    {
                    IArtifactCollector collector = (IArtifactCollector)it.next();
                    collector.addResourceRef(src, helper, elem, attr, bundleBaseName, key);
                    }
                }
            }

        private static void tryCreateLink(IArtifact src, IArtifactCollectionMgr helper, DocumentElement docElem, String attrName, String uri)
            {
            if (uri == null) return; // ignore

            // Drops any query part, so 'img/a.png?v=2' becomes 'img/a.png'; a '?' at index 0 is
            // kept because the index must be above zero.
            int index = uri.indexOf('?');
            if (index > 0)
                {
                uri = uri.substring(0, index);
                }

            // URIs the web app maps, and URIs that look like web URIs, are not treated as file
            // references.
            if (docElem.getDocument().getWebApp().isMappedUri(uri)) return;

            if (ValidationUtil.looksLikeWebUri(uri)) return;


            // The URI is resolved relative to the document's own URL; a result that is the
            // document itself, by file or by URL, is not recorded as a reference.
            URL url = docElem.getDocument().getWebApp().resolveUri(docElem.getDocument().getDocumentUrl(), uri);
            if (url != null)
                {
                File f = UrlUtil.getUrlFile(url);
                File f2 = UrlUtil.getUrlFile(docElem.getDocument().getDocumentUrl());
                if (f != null && !f.equals(f2))
                    {
                    if (url.equals(docElem.getDocument().getDocumentUrl())) return;

                    helper.addReferencedFile(src, f, false, docElem, attrName, (byte)1);
                    }
                }
            }


        private static void addUrlRef(IArtifact src, IArtifactCollectionMgr helper, URL url, DocumentElement elem)
            {
            // Adds the file behind url, skipping null URLs and URLs that do not map to a file.
            if (url == null) return;

            File f = UrlUtil.getUrlFile(url);
            if (f == null) return;
            helper.addReferencedFile(src, f, true, elem, null, (byte)1);
            }
    }
