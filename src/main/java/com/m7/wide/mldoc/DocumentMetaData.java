/*
 * Loads the document-type descriptions of each web app type from its .dmd files. It answers
 * lookups by type name, by file extension and for web-page extensions. getAllMetaData builds and
 * caches one list per app type, with the app type's own types first and the generic ones after.
 * Every lookup goes through that list, so the first match in that order wins. parse turns one .dmd
 * file into an instance and resolves its resource URIs against the file's own URL.
 */
package com.m7.wide.mldoc;

import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.util.XmlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.webapp.WebAppMetaData;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Describes one document type: the document class, parser and element factory, implicit tag
 * libraries and style sheet, editor, outline and actions. Read from the .dmd files found (at any
 * depth) in the folder of a web app type's metadata (WebAppMetaData.getUrl()); the types of the
 * generic web app belong to every web app. URIs are resolved as MetaDataUtil.resolveRsrcUri does,
 * against the .dmd file.
 * <pre>
 * &lt;document-metadata&gt;
 *   &lt;document-type&gt;text/html&lt;/document-type&gt;
 *   &lt;document-class&gt;...&lt;/document-class&gt;  (default DefaultDocument; constructor (DocumentMetaData, WebApp))
 *   &lt;file-extension&gt;html&lt;/file-extension&gt; ...
 *   &lt;web-page&gt;, &lt;html&gt;, &lt;plain-text&gt; (true|false)
 *   &lt;parser-class&gt;, &lt;elem-factory-class&gt;, &lt;attr-value-parser-class&gt;, &lt;attr-value-generator-class&gt;, &lt;editor-class&gt;
 *   &lt;implicit-css-uri&gt;, &lt;implicit-taglib-uri&gt; ..., &lt;default-taglib-uri&gt;, &lt;default-tlei-uri&gt;
 *   &lt;local-taglib uri="http://..." location="..."/&gt; ...
 *   &lt;outline-metadata-uri&gt;, &lt;action-uri&gt; ...
 *   &lt;plugin-id&gt; (the plugin whose class loader finds the classes named here)
 * &lt;/document-metadata&gt;
 * </pre>
 */
public class DocumentMetaData
{
	public String getDocumentType()
	{
		return mDocumentType;
	}

	String getDocumentClassName()
	{
		return mDocumentClassName;
	}

	public boolean isHtml()
	{
		return mIsHtml;
	}

	public boolean isPlainText()
	{
		return mIsPlainText;
	}

	boolean isWebPage()
	{
		return mIsWebPage;
	}

	public String getParserClassName()
	{
		return mParserClassName;
	}

	public String getElemFactoryClassName()
	{
		return mElemFactoryClassName;
	}

	public String getAttrValueParserClassName()
	{
		return mAttrValueParserClassName;
	}

	public String getAttrValueGeneratorClassName()
	{
		return mAttrValueGeneratorClassName;
	}

	public String getEditorClassName()
	{
		return mEditorClassName;
	}

	public String getOwnerPlugin()
	{
		return mPluginID;
	}

	public URL getImplicitCssUrl()
	{
		return mImplicitCssUrl;
	}

	public List<URL> getImplicitTagLibUrls()
	{
		return mImplicitTagLibUrls;
	}

	public URL getDefaultTaglibUrl()
	{
		return mDefaultTaglibUrl;
	}

	public URL getDefaultTleiUrl()
	{
		return mDefaultTleiUrl;
	}

	/**
	 * The local copy of the tag library published at uri, or null.
	 */
	public URL getLocalTaglibUrl(String uri)
	{
		return mLocalTaglibMap.get(uri);
	}

	/**
	 * Published tag library URI -> local copy URL.
	 */
	public Map<String, URL> getLocalTaglibMap()
	{
		return mLocalTaglibMap;
	}

	public URL getOutlineMetaDataUrl()
	{
		return mOutlineMetaDataUrl;
	}

	public List<URL> getActionUrls()
	{
		return mActionUrls;
	}

	/**
	 * File extensions (without the dot) of the files of this type.
	 */
	public List<String> getFileExtensions()
	{
		return mFileExtensions;
	}

	/**
	 * The document types of a web app type (its own, then the generic ones), read once and cached.
	 */
	public static synchronized List<DocumentMetaData> getAllMetaData(String appType)
	{
		// Cache hit: later calls for the same app type return the same unmodifiable list without
		// reading any file.
		List<DocumentMetaData> list = mMetaDataMap.get(appType);
		if (list != null)
			return list;

		list = new ArrayList<DocumentMetaData>();
		WebAppMetaData wamd = WebAppMetaData.getMetaDataByType(appType);
		// An unknown app type has no folder of its own and ends up with only the generic types.
		if (wamd != null)
			load(UrlUtil.getUrlFile(wamd.getUrl()), list);
		// The recursive call re-enters the same class lock, which Java allows, and caches the
		// generic list on the way. Appending it last lets an app type's own entry for a type such
		// as text/html shadow the generic one in first-match lookups.
		if (! GENERIC_APP_TYPE.equals(appType))
			list.addAll(getAllMetaData(GENERIC_APP_TYPE));

		// Wrapped before caching so that no caller can change the shared list.
		list = Collections.unmodifiableList(list);
		mMetaDataMap.put(appType, list);
		return list;
	}

	/**
	 * The first document type of the web app type that has the given name, or null.
	 */
	static DocumentMetaData getMetaDataByType(String docType, String appType)
	{
		List<DocumentMetaData> list = getAllMetaData(appType);
		for (int i = 0; i < list.size(); i++)
		{
			// getDocumentType is never null here, because parse rejects files without
			// document-type. A null docType simply matches nothing.
			if (list.get(i).getDocumentType().equals(docType))
				return list.get(i);
		}
		return null;
	}

	/**
	 * The first document type of the web app type whose files have the extension (any case), or
	 * null.
	 */
	static DocumentMetaData getMetaDataByExtension(String ext, String appType)
	{
		if (ext == null)
			return null;
		List<DocumentMetaData> list = getAllMetaData(appType);
		for (int i = 0; i < list.size(); i++)
		{
			List<String> exts = list.get(i).getFileExtensions();
			for (int j = 0; j < exts.size(); j++)
			{
				// Case is ignored, so a file named INDEX.HTML finds a type that lists html. Types
				// are tried in list order, and extensions in the order their file gives them.
				if (exts.get(j).equalsIgnoreCase(ext))
					return list.get(i);
			}
		}
		return null;
	}

	/**
	 * True if files with the extension are web pages (JSP, HTML...) in the web app type.
	 */
	public static boolean isWebPageFileExtension(String ext, String appType)
	{
		DocumentMetaData md = getMetaDataByExtension(ext, appType);
		// An extension that no type claims counts as not a web page.
		return (md != null) && md.isWebPage();
	}

	public static Collection<String> getWebPageFileExtensions(String appType)
	{
		// LinkedHashSet keeps the first-seen order of the list while dropping an extension that
		// two web-page types share.
		Collection<String> result = new LinkedHashSet<String>();
		List<DocumentMetaData> list = getAllMetaData(appType);
		for (int i = 0; i < list.size(); i++)
		{
			if (list.get(i).isWebPage())
				result.addAll(list.get(i).getFileExtensions());
		}
		return result;
	}

	private static void load(File folder, List<DocumentMetaData> list)
	{
		if (folder == null)
			return;
		// getDeepFiles collects the .dmd files of subfolders too. The order it returns decides
		// which of two types with the same name or extension wins.
		List files = FileUtil.getDeepFiles(folder, DMD_EXTENSION);
		for (int i = 0; i < files.size(); i++)
		{
			File file = (File) files.get(i);
			try
			{
				// A bad file is logged and skipped, so one broken .dmd does not hide the other
				// types.
				list.add(parse(file));
			}
			catch (IOException ex)
			{
				LogMgr.getUnhandledExceptionLogger().error("DocumentMetaData.load", ex);
			}
		}
	}

	private static DocumentMetaData parse(File file) throws IOException
	{
		Element root;
		URL url;
		try
		{
			root = XmlUtil.parse(file.toURI().toURL());
			url = file.toURL();
		}
		catch (IOException ex)
		{
			// The file name goes into the message so that the log names the broken file.
			throw new IOException(file + ": " + ex.getMessage());
		}

		DocumentMetaData md = new DocumentMetaData();
		md.mDocumentType = XmlUtil.getTagText(root, "document-type");
		// document-type is the only required tag, and every later lookup relies on it being
		// non-null.
		if (md.mDocumentType == null)
			throw new IOException(file + ": no document-type");
		md.mDocumentClassName = XmlUtil.getTagText(root, "document-class");
		md.mIsHtml = XmlUtil.getTagBoolValue(root, "html");
		md.mIsPlainText = XmlUtil.getTagBoolValue(root, "plain-text");
		md.mIsWebPage = XmlUtil.getTagBoolValue(root, "web-page");
		md.mParserClassName = XmlUtil.getTagText(root, "parser-class");
		md.mElemFactoryClassName = XmlUtil.getTagText(root, "elem-factory-class");
		md.mAttrValueParserClassName = XmlUtil.getTagText(root, "attr-value-parser-class");
		md.mAttrValueGeneratorClassName = XmlUtil.getTagText(root, "attr-value-generator-class");
		md.mEditorClassName = XmlUtil.getTagText(root, "editor-class");
		md.mPluginID = XmlUtil.getTagText(root, "plugin-id");
		// Without plugin-id, the plugin is worked out from where the .dmd file lies.
		// DocumentFactory uses that plugin to find the document class.
		if (md.mPluginID == null)
			md.mPluginID = WideEnv.getEnv().determinePlugin(file);

		md.mImplicitCssUrl = MetaDataUtil.resolveRsrcUri(url, XmlUtil.getTagText(root, "implicit-css-uri"));
		md.mDefaultTaglibUrl = MetaDataUtil.resolveRsrcUri(url, XmlUtil.getTagText(root, "default-taglib-uri"));
		md.mDefaultTleiUrl = MetaDataUtil.resolveRsrcUri(url, XmlUtil.getTagText(root, "default-tlei-uri"));
		md.mOutlineMetaDataUrl = MetaDataUtil.resolveRsrcUri(url, XmlUtil.getTagText(root, "outline-metadata-uri"));
		md.mImplicitTagLibUrls = getUrls(root, "implicit-taglib-uri", url);
		md.mActionUrls = getUrls(root, "action-uri", url);

		// getElementsByTagName searches at any depth below the root, in document order, so
		// extensions keep the order written in the file.
		NodeList nodes = root.getElementsByTagName("file-extension");
		for (int i = 0; i < nodes.getLength(); i++)
			md.mFileExtensions.add(XmlUtil.getTagText((Element) nodes.item(i)));

		nodes = root.getElementsByTagName("local-taglib");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element elem = (Element) nodes.item(i);
			// An entry whose location does not resolve is dropped, and a repeated uri keeps its
			// last location.
			URL location = MetaDataUtil.resolveRsrcUri(url, XmlUtil.getElemAttrValue(elem, "location"));
			if (location != null)
				md.mLocalTaglibMap.put(XmlUtil.getElemAttrValue(elem, "uri"), location);
		}
		return md;
	}

	private static List<URL> getUrls(Element root, String tagName, URL refUrl)
	{
		List<URL> urls = new ArrayList<URL>();
		NodeList nodes = root.getElementsByTagName(tagName);
		for (int i = 0; i < nodes.getLength(); i++)
		{
			// Unresolvable URIs are left out, so the list can be shorter than the number of tags.
			// It is empty, not null, when there are none.
			URL u = MetaDataUtil.resolveRsrcUri(refUrl, XmlUtil.getTagText((Element) nodes.item(i)));
			if (u != null)
				urls.add(u);
		}
		return urls;
	}

	private String		mDocumentType;
	private String		mDocumentClassName;
	private boolean		mIsHtml;
	private boolean		mIsPlainText;
	private boolean		mIsWebPage;
	private String		mParserClassName;
	private String		mElemFactoryClassName;
	private String		mAttrValueParserClassName;
	private String		mAttrValueGeneratorClassName;
	private String		mEditorClassName;
	private String		mPluginID;
	private URL			mImplicitCssUrl;
	private URL			mDefaultTaglibUrl;
	private URL			mDefaultTleiUrl;
	private URL			mOutlineMetaDataUrl;
	private List<URL>	mImplicitTagLibUrls;
	private List<URL>	mActionUrls;
	/**
	 * Starts empty, so a type with no file-extension tag is never found by extension.
	 */
	private List<String> mFileExtensions = new ArrayList<String>();
	private Map<String, URL> mLocalTaglibMap = new HashMap<String, URL>();

	/**
	 * App type mapped to its cached list; read and written only inside the synchronized
	 * getAllMetaData.
	 */
	private static Map<String, List<DocumentMetaData>> mMetaDataMap = new HashMap<String, List<DocumentMetaData>>();
	private static final String DMD_EXTENSION = ".dmd";
	/**
	 * Same name as in DocumentFactory; the generic list is appended to every other app type's
	 * list.
	 */
	private static final String GENERIC_APP_TYPE = "com.m7.webapp.generic";
}
