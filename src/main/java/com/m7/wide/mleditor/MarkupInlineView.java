/*
 * Renders an inline tag by merging a Velocity template and laying out the HTML it produces. The
 * template text comes either inline from the tag definition or from its template URL, and the tag
 * is exposed to it as a MarkupTemplateTag named "tag". The output is wrapped in a no-wrap div,
 * parsed, and laid out by a private block view, which is cached until the element's attributes
 * change. The engine, context, loader helper and template cache are static and shared by all
 * instances; the helper's state, set around each merge, lets includes resolve relative to the
 * template URL.
 */
package com.m7.wide.mleditor;

import com.m7.util.ExceptionUtil;
import com.m7.util.FileUtil;
import com.m7.util.SharedWeakCache;
import com.m7.util.UrlReader;
import com.m7.util.UrlUtil;
import com.m7.wide.FileChangeNotifier;
import com.m7.wide.LogMgr;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.html.HtmlTableElem;
import com.m7.wide.mldoc.parser.Parser;
import com.m7.wide.mldoc.parser.ParserUtil;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.Iterator;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.FileResourceLoader;

/**
 * The render tool: velocity.
 */
public class MarkupInlineView extends InlineTagView {

	public MarkupInlineView (DocumentElement elem, LineView parent) {
		super (elem, parent);
	}
	
	protected String getMarkup() {
		TagElem tag = (TagElem) getElement();
		TagDefinition td = tag.getTagDefinition();

		// An inline template still needs a base URL, taken from the tag library, for its name and
		// for resolving what it includes.
		String template = td.getRenderingTemplate();
		URL templateUrl = null;
		if (template == null)
			templateUrl = td.getRenderingTemplateUrl();
		else
			templateUrl = ElementUtil.getTagLib(tag).getExtraInfoUrl();
		if (templateUrl == null) {
			// TODO localize.
			return "<span style='color: red'>this view does not specify a rendering-template" +
				" or rendering-template-uri tags in the tlei file.</span>";
		}

		return resolveVelocityTemplate (templateUrl, template);
	}

	/**
	 * The engine is created on first use with only the custom loader registered. If init fails it
	 * is reset to null so a later call tries again, and error markup is returned. Every key is
	 * removed from the shared context after each merge so one tag's values do not reach the next.
	 */
	protected String resolveVelocityTemplate (URL templateUrl, String templateStr) {
		if (mVelocityEngine == null) {
			mVelocityEngine = new VelocityEngine();
			try {
				Properties vep = new Properties();
				vep.setProperty( "resource.loader", "markup" );
				vep.setProperty( "markup.resource.loader.class", MyResourceLoader.class.getName() );
				mVelocityEngine.init (vep);
			}
			catch (Exception ex) {
				LogMgr.getUnhandledExceptionLogger().error ("MarkupInlineView.resolveVelocityTempl-mVelocityEngine.init", ex);
				mVelocityEngine = null;
				return getExceptionMarkup (ex);
			}

			mVelocityContext = new VelocityContext();
		}
		
		mVelocityContext.put (TAG_VAR_NAME, new MarkupTemplateTag((TagElem)getElement()));
		String result;
		try {
			mResourceLoaderHelper.preParse (templateUrl, templateStr, getElement().getDocument());
			StringWriter writer = new StringWriter();
			// The template is requested by file name; the helper answers that name with the inline
			// string when one was given.
			if (mVelocityEngine.mergeTemplate (UrlUtil.getUrlFileName(templateUrl), mVelocityContext, writer))
				result = writer.toString();
			else {
				// TODO localize.
				result = "VelocityEngine failed evaluating the template: " + templateStr;
			}
		}
		catch (Exception ex) {
			LogMgr.getUnhandledExceptionLogger().error ("MarkupInlineView.resolveVelocityTempl-mVelocityEngine.evaluate", ex);
			result = getExceptionMarkup (ex);
		}
		finally {
			// Clearing the helper state even after a failure returns the loader to standard file
			// loading outside a merge.
			mResourceLoaderHelper.postParse();
		}

		Object[] keys = mVelocityContext.getKeys();
		for (int i = 0; i < keys.length; i++)
			mVelocityContext.remove (keys[i]);

		return result;
	}

	public int getContentHeight() {
		return getRenderingBlockView().getBox().height;
	}

	public int getContentWidth() {
		return getRenderingBlockView().getBox().width;
	}

	public void paintContent (Rectangle contentBox, Graphics g) {
		RenderingBlockView bv = getRenderingBlockView();
		bv.checkRevalidate (contentBox);
		bv.paint (contentBox, g);
	}

	public void elementAttributesModified() {
		mRenderingBlockView = null;
		super.elementAttributesModified();
	}

	/**
	 * A null markup result becomes an empty div. Tables in the fragment get virtual borders turned
	 * off, and the fragment's tag is given this view's element as its proxy CSS parent before the
	 * boxes are laid out once.
	 */
	private RenderingBlockView getRenderingBlockView() {
		if (mRenderingBlockView != null)
			return mRenderingBlockView;

		String markup = getMarkup();
		if (markup == null)
			markup = "";

		markup = "<div style='white-space: nowrap'>" + markup + "</div>";

		Parser parser = getElement().getDocument().getParser();
		parser.getEventHandler().setImplyTags (false);
		parser.parse (markup, true);

		DocFragmentElem fragment = parser.getEventHandler().getRootElement();
		ParserUtil.setElementsText (fragment, markup);

		Iterator iter = fragment.iterator();
		while (iter.hasNext()) {
			DocumentElement fragmentElem = (DocumentElement) iter.next();
			if (fragmentElem instanceof HtmlTableElem)
				((HtmlTableElem)fragmentElem).setUseVirtualBorder (false);
		}
	
		TagElem blockElem = fragment.getFragmentTag();
		assert (blockElem != null);
		blockElem.setProxyCssParent (getElement());
		mRenderingBlockView = new RenderingBlockView (blockElem, this);
		mRenderingBlockView.revalidateBoxes();
		return mRenderingBlockView;
	}

	private static class RenderingBlockView extends BlockView {
		public RenderingBlockView (DocumentElement elem, InlineTagView view) {
			super (elem, view.getRootView(), false /* don't create child views */);
			mView = view;
			setAtomic();
			createChildViews();
		}

		/**
		 * Boxes are laid out again only when the paint origin differs from the last layout, and
		 * that paint box then serves as the containing block.
		 */
		public void checkRevalidate (Rectangle box) {
			if (mOriginX != box.x || mOriginY != box.y) {
				mRenderingBox = new Rectangle (box);
				revalidateBoxes();
			}
		}

		public void revalidateBoxes() {
			super.revalidateBoxes();
			Rectangle r = getBox();
			mOriginX = r.x;
			mOriginY = r.y;
		}

		/**
		 * Until a repaint at a new origin supplies a box, the containing block is that of the
		 * block view holding this inline view's line.
		 */
		public Rectangle getContainingBlockBox() {
			if (mRenderingBox != null)
				return mRenderingBox;

			BlockView parentBlock = (BlockView) ((LineView)mView.getParent()).getParent();
			return parentBlock.getContainingBlockBox(); 
		}
		
		private int mOriginX = -1;
		private int mOriginY = -1;
		private Rectangle mRenderingBox;
		private InlineTagView mView;
	}

	// Overrides getResourceStream of the standard Velocity file resource loader so that,
	// while a template is being merged, resource names are resolved relative to the
	// source template location; otherwise the standard loader is used.
	public static class MyResourceLoader extends FileResourceLoader {
		public InputStream getResourceStream (String source) throws ResourceNotFoundException {
			if (!mResourceLoaderHelper.isParsing())
				return super.getResourceStream (source);
			return mResourceLoaderHelper.getResourceStream (source);
		}

		public boolean isSourceModified (Resource resource) {
			// since we register our own listener which removes templates from cache,
			// we always return false here.
			return false;
		}

		public long getLastModified (Resource resource) {
			// since we register our own listener which removes templates from cache,
			// we can always return 0.
			return 0;
		}
	}

	private static class MyResourceLoaderHelper implements FileChangeNotifier.ChangeListener {
		public MyResourceLoaderHelper () {
			// Registers for changes to vm files so fileChanged can evict their cached text.
			FileChangeNotifier.trackExtension ("vm", this);
		}

		public void preParse (URL parentUrl, String template, Document document) {
			assert (parentUrl != null);
			mParentUrl = parentUrl;
			mTemplateStr = template;
			mDocument = document;
		}

		public void postParse() {
			mParentUrl = null;
			mTemplateStr = null;
			mDocument = null;
		}

		/**
		 * A name equal to the parent URL's file name gets the inline template. Any other name is
		 * resolved against the parent URL, read from a file or the URL once, and cached per
		 * document and URL. A read failure becomes error markup used as template text instead of
		 * an exception.
		 */
		public InputStream getResourceStream (String source) throws ResourceNotFoundException {
			String templateStr = mTemplateStr;
			if (templateStr != null && source.equals(UrlUtil.getUrlFileName(mParentUrl)))
				return new ByteArrayInputStream (templateStr.getBytes());

			URL url = UrlUtil.resolveUri (mParentUrl, source);
			templateStr = (String) mTemplateCache.get (mDocument, url);
			if (templateStr == null) {
				try {
					File file = UrlUtil.getUrlFile (url);
					if (file != null)
						templateStr = FileUtil.readTextFile (file);
					else {
						templateStr = new UrlReader(url).readTextContent();
					}
					mTemplateCache.put (mDocument, url, templateStr);
				}
				catch (IOException ex) {
					LogMgr.getUnhandledExceptionLogger().error ("MyResourceLoader.getResourceStream", ex);
					templateStr = getExceptionMarkup (ex);
				}
			}
			return new ByteArrayInputStream (templateStr.getBytes());
		}
		
		private boolean isParsing() {
			return (mParentUrl != null);
		}

		/**
		 * Dropping changed templates here is what lets the loader report every template as
		 * unmodified.
		 */
		public void fileChanged (URL url, int changeKind) {
			mTemplateCache.remove (url);
		}

		private URL mParentUrl;
		private Document mDocument;
		private String mTemplateStr;
	}

	private static String getExceptionMarkup (Exception ex) {
		return "<span style='color: red'>"
			+ ExceptionUtil.getExceptionMessage (ex) + "</span>";
	}

	private RenderingBlockView mRenderingBlockView;

	private static final String TAG_VAR_NAME = "tag";

	private static VelocityEngine mVelocityEngine;
	private static VelocityContext mVelocityContext;
	private static final SharedWeakCache mTemplateCache = new SharedWeakCache();
	private static MyResourceLoaderHelper mResourceLoaderHelper = new MyResourceLoaderHelper();
}
