/*
 * Turns a page URL or a document type name into a Document instance. getMetaData picks the type
 * through a fixed fallback chain. newDocument builds the instance by reflection, through the
 * plugin-aware class finder. The URL variant then either loads the text or only records the URL. A
 * null web app is allowed throughout: it means the generic app type and no plugin lookup.
 */
package com.m7.wide.mldoc;

import com.m7.core.PluginAwareClassFinder;
import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.webapp.WebApp;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

/**
 * Creates the document of a page: the document type comes from the web app's plugins
 * (WebApp.getDocTypeFromUrl) or else from the file extension, among the types of the web app
 * (DocumentMetaData.getAllMetaData); a file of no known type is plain text. The document class
 * named by the type's metadata is built with its (DocumentMetaData, WebApp) constructor.
 */
public class DocumentFactory
{
	/**
	 * Creates the document of url and loads its text.
	 */
	public static Document createDocument(URL url, WebApp webApp) throws DocumentException
	{
		return createDocument(url, webApp, true);
	}

	/**
	 * Creates the document of url; its text is loaded from url only if loadText is true.
	 */
	public static Document createDocument(URL url, WebApp webApp, boolean loadText) throws DocumentException
	{
		DocumentMetaData md = getMetaData(url, webApp);
		// Reached only when the app type has no text/plain type either, since getMetaData
		// otherwise falls back to it.
		if (md == null)
			throw new DocumentException("no document type for " + url);

		Document doc = newDocument(md, webApp);
		// With loadText false the document stays empty and only remembers its URL.
		if (loadText)
			doc.setText(url);
		else
			doc.setDocumentUrl(url);
		return doc;
	}

	/**
	 * Creates an empty document of the given type (such as "text/css"); null, after logging, if
	 * the web app has no such type or the document cannot be built.
	 */
	public static Document createDocument(String docType, WebApp webApp)
	{
		// Unlike the URL variant, this one logs failures and returns null instead of throwing, so
		// callers must check the result.
		DocumentMetaData md = DocumentMetaData.getMetaDataByType(docType, getAppType(webApp));
		if (md == null)
		{
			LogMgr.getUnhandledExceptionLogger().error("DocumentFactory.createDocument: unknown document type " + docType);
			return null;
		}
		try
		{
			return newDocument(md, webApp);
		}
		catch (DocumentException ex)
		{
			LogMgr.getUnhandledExceptionLogger().error("DocumentFactory.createDocument", ex);
			return null;
		}
	}

	/**
	 * The document type of url in the web app; plain text ("text/plain") when no type claims it.
	 */
	public static DocumentMetaData getMetaData(URL url, WebApp webApp)
	{
		String appType = getAppType(webApp);
		DocumentMetaData md = null;
		// A plugin's claim comes first. The extension is tried only if no plugin names a type or
		// the named type is unknown in this app type.
		String docType = (webApp != null) ? webApp.getDocTypeFromUrl(url) : null;
		if (docType != null)
			md = DocumentMetaData.getMetaDataByType(docType, appType);
		if (md == null)
			md = DocumentMetaData.getMetaDataByExtension(
					FileUtil.getFileExtension(UrlUtil.getUrlFileName(url)), appType);
		if (md == null)
			md = DocumentMetaData.getMetaDataByType(PLAIN_TEXT_TYPE, appType);
		return md;
	}

	private static Document newDocument(DocumentMetaData md, WebApp webApp) throws DocumentException
	{
		String className = md.getDocumentClassName();
		// A .dmd without document-class gets the default document class.
		if (className == null)
			return new DefaultDocument(md, webApp);
		try
		{
			Class c = PluginAwareClassFinder.getClass(className, md.getOwnerPlugin());
			return (Document) c.getConstructor(new Class[] { DocumentMetaData.class, WebApp.class })
							.newInstance(new Object[] { md, webApp });
		}
		catch (InvocationTargetException ex)
		{
			// The constructor's own DocumentException is rethrown as it is, so callers see its
			// message and not a wrapper.
			if (ex.getCause() instanceof DocumentException)
				throw (DocumentException) ex.getCause();
			throw new DocumentException(ex.getCause());
		}
		catch (Exception ex)
		{
			// Covers a class that cannot be found, a missing (DocumentMetaData, WebApp)
			// constructor, a failed instantiation and a class that is not a Document.
			throw new DocumentException(ex);
		}
	}

	private static String getAppType(WebApp webApp)
	{
		return (webApp != null) ? webApp.getMetaData().getAppType() : GENERIC_APP_TYPE;
	}

	private static final String PLAIN_TEXT_TYPE = "text/plain";
	private static final String GENERIC_APP_TYPE = "com.m7.webapp.generic";
}
