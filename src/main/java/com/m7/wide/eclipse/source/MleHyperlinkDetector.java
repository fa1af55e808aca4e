/*
 * Supplies hyperlinks for an Eclipse source viewer of a page whose active editor is a
 * DynamicMultiPageEditor. It classifies the structured-document region under the caret as an MLE
 * tag or MLE script, feeds that region to a content assistant and a navigation assistant, and
 * wraps the resulting navigation range in an MleHyperlink whose open() calls navigate. Regions
 * whose script handler is the JSP scripting handler are passed by reflection to a separately
 * loaded Java hyperlink detector. When no text editor can be found, detection falls back to the
 * viewer configuration's original detectors and merges their links. checkdoc must succeed before
 * the navigation assistant is built, because it is created from that editor's source-pane
 * document.
 */
package com.m7.wide.eclipse.source;

import com.m7.core.PluginAwareClassFinder;
import com.m7.wide.LogMgr;
import com.m7.wide.eclipse.jstudio.DynamicMultiPageEditor;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.assist.DocContentAssistant;
import com.m7.wide.mldoc.assist.DocNavigationAssistant;
import com.m7.wide.mldoc.assist.DocumentScriptingHandler;
import com.m7.wide.mldoc.parser.Scanner;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TypedRegion;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocumentRegion;
import org.eclipse.wst.sse.ui.internal.StructuredTextViewer;
import org.eclipse.wst.sse.ui.internal.contentassist.ContentAssistUtils;

// This detector gets the scripting handler that provides the assistant for the viewer.  Then it
// asks for an MLE navigation range based on the caret location.  If one is not found, the detector
// simply returns null.  Otherwise, it creates an IHyperlink for use by Eclipse's hyperlink
// mechanism, and returns that object from getCurrentTextRegion().
public class  MleHyperlinkDetector implements IHyperlinkDetector
{
	
	/**
	 * Set by checkdoc from the active page's DynamicMultiPageEditor. Once it is non-null it is
	 * never looked up again, so later detections reuse the first editor found.
	 */
	protected EclipseTextEditor mEditor = null;
	private  DocContentAssistant
		mDocContentAssistant = new DocContentAssistant();
	/**
	 * Created lazily on the first MLE detection and then reused. The same instance is given to
	 * each MleHyperlink, so navigate acts on whatever region it was last initialized with.
	 */
	private DocNavigationAssistant  mDocNavAssistant;
	
	private ISourceViewer mSourceViewer;
	/**
	 * Java hyperlink detector instance created by reflection on first use and cached for later
	 * calls.
	 */
	private Object mJavaDetector;
	/**
	 * Provides the original detectors that are used whenever checkdoc finds no editor.
	 */
	private IWTPProxySourceConfiguration   mViewerConfig;
	
	
	public MleHyperlinkDetector(ISourceViewer sviewer,IWTPProxySourceConfiguration config){
		this.mSourceViewer=sviewer;
		this.mViewerConfig=config;
	}
	
	/**
	 * The link's region is the navigation range rather than the caret region. Its label and text
	 * are null.
	 */
	class  MleHyperlink implements IHyperlink
	{
		DocNavigationAssistant  mAssistant;
		IRegion  mRegion;
		
		
		public  MleHyperlink(DocNavigationAssistant assistant,IRegion region)
		{
			mAssistant = assistant;
			mRegion = region;
		}
		
		public  IRegion  getHyperlinkRegion()
		{
			return mRegion;
		}
		
		public  String  getTypeLabel()
		{
			return null;
		}
		public  String  getHyperlinkText()
		{
			return null;
		}
		// Opening the link hands the job to the navigation assistant.
		public  void  open()
		 {
		mAssistant.navigate();
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.hyperlink.IHyperlinkDetector#detectHyperlinks(org.eclipse.jface.text.ITextViewer, org.eclipse.jface.text.IRegion, boolean)
	 */
	public IHyperlink[] detectHyperlinks(ITextViewer textViewer,
			IRegion region, boolean canShowMultipleHyperlinks) {
		// Without an editor there is no document to build the navigation assistant from, so
		// detection is delegated to the original detectors.
		if (!checkdoc()){
			return original(textViewer,region,canShowMultipleHyperlinks);
		}
		if (mDocNavAssistant == null)
		{
			mDocNavAssistant = new DocNavigationAssistant(mEditor.getSourcePane().getDocument());
		}
		// Only the region's offset is passed on; its length is ignored.
		return getCurrentTextRegion(textViewer,region.getOffset(),canShowMultipleHyperlinks);
	}

	// Implementation Methods
	
	
	IHyperlink[]  getCurrentTextRegion(ITextViewer  viewer,int  offset,boolean canShowMultipleHyperlinks)
	{
		
		try {
			if (offset == -1)
			{
				return  null;
			}
			ITypedRegion region = null;

			// The cast requires a StructuredTextViewer. If the viewer is any other type, the
			// ClassCastException is caught by the Throwable handler below, logged, and the method
			// returns null.
			IStructuredDocumentRegion  flatNode = ContentAssistUtils.getStructuredDocumentRegion((StructuredTextViewer)viewer,offset);
			if (flatNode == null ){
				return null;
			}
			
			String  type =  flatNode.getType();
			
			// Maps the markup model's region types onto the two MLE types: EL regions become
			// scripts, and tag or directive names become tags.
			if (type.equals("org.eclipse.jst.jsp.SCRIPT.JSP_EL") || 
				type.equals("org.eclipse.jst.jsp.SCRIPT.JSP_EL2")) {
				type = "mle-language-script";
			}else {
				if (type.equals("XML_TAG_NAME") || type.equals("JSP_DIRECTIVE_NAME")){
					type = "mle-tag";
				}else {
					if (type.equals("XML_CONTENT")) {
						String text =  mSourceViewer.getDocument().get(flatNode.getStartOffset(), flatNode.getLength());
						if (text.trim().startsWith("\u0024\u007b")) // ${
							type = "mle-language-script";
						else if (text.trim().startsWith("<") || type.equals("JSP_CONTENT"))
							type = "mle-tag";
						else {
							// The page's markup model splits a directive (<%@ name attr="value" %>)
							// into content: the directive around the offset is the tag.
							String page = mSourceViewer.getDocument().get();
							// Finds the directive that encloses the offset. For the page "<%@ page
							// x %>" at offset 5, start is 0, the "%>" is found at 11, so end is 13
							// and the region covers 0 to 13. If no "<%@" precedes the offset, or
							// the directive closes at or before the offset, there is no link.
							int start = page.lastIndexOf("<%@", offset);
							int end = page.indexOf("%>", start + 1) + 2;
							if (start < 0 || end <= offset) return null;
							region = new TypedRegion(start, end - start, "mle-tag");
						}
					}else if (type.equals("JSP_CONTENT")){
						// A bare scriptlet body counts only when its neighbours are exactly the
						// open and close delimiters. The region then spans both delimiters and the
						// body, hence length + 4; for "<%x%>" it starts at 0 with length 5.
						IStructuredDocumentRegion  prev = flatNode.getPrevious();
						IStructuredDocumentRegion  next = flatNode.getNext();
					
						if (prev == null || next ==null) return null;
						String prevText = mSourceViewer.getDocument().get(prev.getStartOffset(), prev.getLength());
						String nextText = mSourceViewer.getDocument().get(next.getStartOffset(), next.getLength());
						if (prevText.equals("<%") && nextText.equals("%>")) {
							
							region = new TypedRegion(prev.getStartOffset(),flatNode.getLength()+4,
									"mle-language-script");
						}else return null;
					}
				}
			}
			// Any case that did not build its own region keeps the flat node's extent, tagged with
			// the mapped type or the raw one.
			if (region==null)
				region = new TypedRegion(flatNode.getStartOffset(),flatNode.getLength(),type);
			// Directive regions are handled as tags as well.
			boolean  isMLETag = region.getType().equals("mle-tag")|| region.getType().equals("org.eclipse.jst.jsp.JSP_DIRECTIVE");
			
			DocumentScriptingHandler handler = null;
			boolean isMLEScript = region.getType().equals("mle-language-script");
			
			if (isMLEScript)
			{
				// Only scripts get a handler at this point; for tags the handler comes from the
				// content assistant after it is initialized.
				handler = Scanner.getScriptHandler(new EclipseDocSourceReader(viewer.getDocument(),region.getOffset(),region.getLength()), 
						mEditor.getSourcePane().getDocument());	
			}
			// The JSP scripting handler class lives in another plug-in, so it is loaded by name
			// and compared with isAssignableFrom rather than instanceof.
			final Class jspHandlerClass = PluginAwareClassFinder.getClass("com.m7.wide.jsp.scripting.JspScriptingHandler",
					"com.m7.nitrox.jsp");
			// If there is no handler or the region is not a script, this is false and MLE handling
			// continues.
			final boolean handlerIsJava = isMLEScript && handler != null ?
												jspHandlerClass.isAssignableFrom(handler.getClass())
												: false;
			
			if (handlerIsJava)
			{
				// Getting here, we've determined that we're interested in a Java hyperlink, not an MLE one.
				// Time to get Java to handle it for us 8-).
				return  getJavaTextHyperLink(viewer,offset);
			}
			// A region that is neither a tag nor a script produces no link.
			if (!isMLETag && !isMLEScript)
			{
				return  null;
			}
			EclipseDocSourceReader reader = new EclipseDocSourceReader(viewer.getDocument(),
					region.getOffset(),region.getLength());
				// The content assistant must be initialized before the check below reads its
				// script handler. Both assistants receive the same region text and type.
				mDocContentAssistant.initialize(reader,region.getOffset(),region.getType(),
					mEditor.getSourcePane().getDocument(),offset);
				mDocNavAssistant.initialize(mEditor.getSourcePane().getDocument(),reader.getText(),
					region.getType(),region.getOffset(), offset);
			
			// If the scripting handler is a Java handler, then bail out in favor of providing Java navigation
			// to the view we have for the user.
			if (isMLETag && mDocContentAssistant.getScriptHandler() != null &&
					jspHandlerClass.isAssignableFrom(mDocContentAssistant.getScriptHandler().getClass()))
			{
				return  getJavaTextHyperLink(viewer,offset);
			}
			// A null range means there is no navigation target at the offset.
			Range r = mDocNavAssistant.getNavigationRange();
			
			if (r == null)
			{
				return  null;
			}
			else
			{
				return  new IHyperlink[] {
					new  MleHyperlink(mDocNavAssistant,new  Region(r.mOffset,r.mLength))
				};
			}
		}catch (Throwable t){
			// Any failure, such as a bad offset or viewer cast, is logged and the method returns
			// null.
			LogMgr.getUnhandledExceptionLogger().error(t);
		}
		return  null;
	}

	
	private IHyperlink[]  getJavaTextHyperLink(ITextViewer  viewer,int  offset)
	{
		try
		{
			// The detector class is looked up by name and constructed once with the editor held at
			// that moment.
			if (mJavaDetector == null)
			{
				Class javaDetectorClass = PluginAwareClassFinder.getClass("com.m7.wide.jsp.eclipse.source.JavaHyperlinkDetector",
						"com.m7.nitrox.jsp");
				Constructor  ctr = javaDetectorClass.getConstructor(new  Class[] { 
					EclipseTextEditor.class			
				});
				mJavaDetector = ctr.newInstance(new  Object[] {
					mEditor
				});
			}
			// Invokes detectHyperlinks(ITextViewer, int) reflectively. Any lookup or invocation
			// failure is logged and null is returned.
			return (IHyperlink [])mJavaDetector.getClass().getMethod("detectHyperlinks",
					new  Class[] {
						ITextViewer.class,
						Integer.TYPE
					}).invoke(mJavaDetector,new   Object[]
					          {
								viewer,new  Integer(offset)
					          });
		}
		catch (Throwable t)
		{
			LogMgr.getUnhandledExceptionLogger().error(t);
		}
		return  null;
	}
	
	/**
	 * Returns true when an editor is cached or can be found on the active page. A
	 * non-DynamicMultiPageEditor, or one with no text editor, leaves mEditor null, so the lookup
	 * repeats on the next call.
	 */
	private boolean checkdoc() {
		if (mEditor == null) {
			IWorkbenchPage page = JavaPlugin.getActivePage();
			if (page != null){
				 IEditorPart part = page.getActiveEditor();
				 if (part instanceof DynamicMultiPageEditor)
					 mEditor = ((DynamicMultiPageEditor) part).getTextEditor();
				 return mEditor != null;
			 }
			return false;
		}
		return true;
	}
	private IHyperlink[] original(ITextViewer textViewer,
			IRegion region, boolean canShowMultipleHyperlinks) {
		// Merges the links from every non-null original detector. It returns null instead of an
		// empty array when nothing is found.
		IHyperlinkDetector[]  superDetectors =  mViewerConfig.getOriginalHyperlinkDetectors(textViewer);

		if (superDetectors == null)
			return null;
		
		List  allHyperlinks = new  ArrayList(superDetectors.length * 2);
		// Iteration is synchronized on the detector array returned by the configuration.
		synchronized (superDetectors)
		{
			for (int  i = 0,n = superDetectors.length;i < n;i++)
			{
				IHyperlinkDetector  detector = superDetectors[i];
				
				if (detector != null)
				{
					IHyperlink []  hyperlinks = detector.detectHyperlinks(textViewer,region,canShowMultipleHyperlinks);
					
					if (hyperlinks != null)
					{
						// Each detector must return either null or a non-empty array; an empty
						// array fails this assertion.
						Assert.isLegal(hyperlinks.length > 0);
						allHyperlinks.addAll(Arrays.asList(hyperlinks));
					}
				}
			}
		}
		
		if (allHyperlinks.isEmpty())
			return  null;
		
		return  (IHyperlink  [])allHyperlinks.toArray(new  IHyperlink[allHyperlinks.size()]);
	}

}
