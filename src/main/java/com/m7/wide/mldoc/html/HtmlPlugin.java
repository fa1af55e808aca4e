/*
 * Plugin that gives a web app its HTML support through a tag library handler and a content
 * provider. The handler is built once and passes each tag library URL to checkCreateTagLibrary,
 * which creates an HtmlTagLibrary or returns null.
 */
package com.m7.wide.mldoc.html;

import com.m7.util.UrlUtil;
import com.m7.wide.mldoc.TagLibrary;
import com.m7.wide.mldoc.generator.DocContentProvider;
import com.m7.wide.webapp.DefaultWebAppPlugin;
import com.m7.wide.webapp.PluginTagLibHandler;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppPluginMetaData;

import java.net.URL;

public class HtmlPlugin extends DefaultWebAppPlugin {
	private PluginTagLibHandler mTagLibHandler;
	
	public HtmlPlugin(WebAppPluginMetaData metaData, WebApp webApp) {
		super(metaData, webApp);
	}
	
	/**
	 * Returns null unless UrlUtil.isParentUrl accepts the plugin's metadata URL as parent of
	 * taglibUrl, so other libraries are left to other handlers.
	 */
	private TagLibrary checkCreateTagLibrary(URL taglibUrl) {
		if (!UrlUtil.isParentUrl(getMetaData().getUrl(), taglibUrl))
			return null;
		
		return new HtmlTagLibrary(taglibUrl, getWebApp());
	}
	
	@Override
	public PluginTagLibHandler getTagLibHandler() {
		// Created on the first call; later calls return the same handler instance.
		if (mTagLibHandler == null) {
			mTagLibHandler = new PluginTagLibHandler(this) {
				@Override
				public TagLibrary createTagLibrary(URL taglibUrl) {
					return HtmlPlugin.this.checkCreateTagLibrary(taglibUrl);
				}
			};
		}
		return mTagLibHandler;
	}
	
	@Override
	public DocContentProvider getDocContentProvider() {
		// A new provider is returned on every call, unlike the cached tag library handler.
		return new HtmlContentProvider();
	}

}
