/*
 * Computes content-assist proposals for a structured XML or JSP source editor. It maps the
 * structured document region under the caret onto an "mle-tag" or "mle-language-script" region and
 * asks a DocContentAssistant for proposals. If a region is not recognised, or the assistant
 * returns nothing, original falls back to the editor's own processor for the partition; for JSP it
 * also merges in tag and attribute names from DocContentAssistant. Script regions whose handler is
 * the JSP scripting handler go to the Java assistant from the source pane's configuration.
 * computeCompletionProposals sets mRegion and mDocAssistant, which computeContextInformation and
 * getContextInformationValidator read later, so those rely on an earlier completion call.
 */
package com.m7.wide.eclipse.source.completion;

import com.m7.wide.LogMgr;
import com.m7.wide.eclipse.EclipseImageCache;
import com.m7.wide.eclipse.doceditor.EclipseSourcePane;
import com.m7.wide.eclipse.jstudio.DynamicMultiPageEditor;
import com.m7.wide.eclipse.source.EclipseDocSourceReader;
import com.m7.wide.eclipse.source.IWTPProxySourceConfiguration;
import com.m7.wide.eclipse.source.MleSourceConfiguration;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.assist.ContentAssistantProposal;
import com.m7.wide.mldoc.assist.DocContentAssistant;
import com.m7.wide.mldoc.assist.DocumentScriptingHandler;
import com.m7.wide.mldoc.parser.Scanner;
import com.m7.wide.mldoc.parser.ScannerTagInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TypedRegion;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jst.jsp.core.internal.regions.DOMJSPRegionContexts;
import org.eclipse.jst.jsp.ui.StructuredTextViewerConfigurationJSP;
import org.eclipse.jst.jsp.ui.internal.contentassist.JSPContentAssistProcessor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.wst.sse.core.internal.provisional.IndexedRegion;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocumentRegion;
import org.eclipse.wst.sse.core.internal.provisional.text.ITextRegion;
import org.eclipse.wst.sse.core.internal.text.rules.SimpleStructuredTypedRegion;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.eclipse.wst.sse.ui.StructuredTextViewerConfiguration;
import org.eclipse.wst.sse.ui.internal.StructuredTextViewer;
import org.eclipse.wst.sse.ui.internal.contentassist.ContentAssistUtils;
import org.eclipse.wst.xml.core.internal.parser.regions.AttributeNameRegion;
import org.eclipse.wst.xml.core.internal.parser.regions.TagCloseRegion;
import org.eclipse.wst.xml.core.internal.parser.regions.TagNameRegion;
import org.eclipse.wst.xml.core.internal.parser.regions.TagOpenRegion;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMNode;
import org.eclipse.wst.xml.core.internal.regions.DOMRegionContext;
import org.eclipse.wst.xml.ui.internal.contentassist.ProposalComparator;
import org.w3c.dom.Node;

/**
 * This is the main content assist processor; it is associated with a StructuredTextViewer. It
 * identifies the partition under the current caret position and determines which assist processor
 * to use. It uses MLDoc to compute partitions and delegates operation to a
 * <code>DocumentScriptingHandler</code> when editing document scripts.
 */

@SuppressWarnings("restriction")
public class TagContentAssistProcessor implements IContentAssistProcessor
{
	/**
	 * Document model that Scanner and DocContentAssistant read; it may start null, and checkdoc
	 * then fills it from the active multi-page editor.
	 */
	private Document mWideDoc;
	/**
	 * Source pane that supplies the Java assistant and is handed to each proposal; checkdoc fills
	 * it together with mWideDoc.
	 */
	private EclipseSourcePane mSourcePane;
	private ISourceViewer mSourceViewer;
	/**
	 * Region behind the last computation: first the partition, then a TypedRegion built over the
	 * whole tag or script. The context-information methods reuse it.
	 */
	private ITypedRegion mRegion;
	private int mOriginalOffset;
	/**
	 * Assistant built by the last completion call; the context-information methods check it to
	 * decide on delegating to the Java assistant.
	 */
	private DocContentAssistant mDocAssistant;
	/**
	 * Read by getErrorMessage. It ends true only when a completion call failed with an exception.
	 */
	private boolean mNoProposals;
	/**
	 * Tested for being the JSP viewer configuration, and asked for the editor's original processor
	 * by partition type.
	 */
	private IWTPProxySourceConfiguration mConfiguration;
	
	// Chars that automatically cause the assist proposler to popup a list
	private static char[] sActivationChars = new char[]{'<', '=', ':', ' ', '&', '@','.'};
		
	/**
	 * The document and pane may be null here; checkdoc tries to fill them from the active editor
	 * on the first completion call.
	 */
	public TagContentAssistProcessor(Document mleDoc, ISourceViewer srcViewer, EclipseSourcePane srcPane, IWTPProxySourceConfiguration configuration) 
	{
		mWideDoc = mleDoc;
		mSourceViewer = srcViewer;
		mSourcePane = srcPane;
		mConfiguration = configuration;
	}

	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int documentOffset) 
	{
		// Reset on every call so that an error from an earlier failed call is not reported again.
		mNoProposals = false;
		// Plain XML_CONTENT is taken over only in a JSP editor; elsewhere it goes to the editor's
		// processor.
		boolean isJsp = mConfiguration instanceof StructuredTextViewerConfigurationJSP;
		try
		{
			// A BadLocationException here or in later document reads reaches the catch below,
			// which logs it and returns null.
			mRegion = mSourceViewer.getDocument().getPartition(documentOffset);
					
			// Without both a document model and a source pane, from the constructor or the active
			// editor, the editor's own processor handles the request.
			if (! checkdoc() || wrongPartition(mRegion))
				return original(viewer, documentOffset);

			if (!( mSourceViewer instanceof StructuredTextViewer )) {
				return original(viewer, documentOffset);
			}
			
			// Get region under cursor. All details required for completion
			// are in IStructuredDocumentRegion
			
			IStructuredDocumentRegion flat = ContentAssistUtils.getStructuredDocumentRegion((StructuredTextViewer)viewer, documentOffset);
			// With no structured region at the offset there is nothing to classify, so the
			// editor's processor is used.
			if (flat == null) return original(viewer, documentOffset);;
			
			ITypedRegion substitute = null;
			// The structured region's type picks the mapping. Each branch either sets an mle type,
			// optionally with a wider substitute region, or falls back to the editor's processor.
			String type = flat.getType();
			// JSP expression-language regions are analysed as scripts over the structured region
			// as it stands.
			if (type.equals("org.eclipse.jst.jsp.SCRIPT.JSP_EL") || type.equals("org.eclipse.jst.jsp.SCRIPT.JSP_EL2")) {
				type = "mle-language-script";
			} else if (type.equals( "XML_TAG_NAME" ) || type.equals("JSP_DIRECTIVE_NAME")) {
				type = "mle-tag";
				String text = mSourceViewer.getDocument().get(flat.getStartOffset(), flat.getLength());
				text = text.trim();
				IStructuredDocumentRegion previous = flat.getPrevious();
				// When the caret sits in an end tag such as "</a>" and the previous region starts
				// with "<", the previous region, for example "<a href='x'>", is analysed instead.
				// Its length runs from its own start to its own end, so the end tag is left out.
				if (previous != null && previous.getFullText().startsWith("<") && text.startsWith("</") && text.endsWith(">")) {
					int start = previous.getStartOffset();
					int length = previous.getEndOffset() - start;
					substitute = new TypedRegion(start, length, type);
				}
			} else if (type.equals("XML_CONTENT")) {
						
				if (!isJsp) return original(viewer, documentOffset);
				
				String text = mSourceViewer.getDocument().get(flat.getStartOffset(), flat.getLength());
				IStructuredDocumentRegion previous = flat.getPrevious();
				
				// The parser may split "${x.y}" into a "$" region and a "{x.y}" content region.
				// The substitute spans both: with "$" at 10 and the content ending at 16, it is
				// offset 10, length 6.
				if (previous != null && previous.getFullText().equals("$") && text.trim().startsWith("{") && text.trim().endsWith("}")) {
					type = "mle-language-script";
					int start = previous.getStartOffset();
					int length = flat.getEndOffset() - start;
					substitute = new TypedRegion(start, length, type);
				} else if (text.trim().startsWith("${")) {
					type = "mle-language-script";
				} else if (text.trim().startsWith("<")) {
					type = "mle-tag";
				} else
					return original(viewer, documentOffset);
				
			} else if (type.equals("JSP_CONTENT") || type.equals("JSP_CLOSE")) {
				// A scriptlet is widened to take in its delimiters. For "<%", " x ", "%>" with the
				// caret in "%>", the previous region " x " is not "<%", so one more step back
				// reaches it; the span then runs from "<%" to the end of "%>".
				IStructuredDocumentRegion previous = flat.getPrevious();
				if (previous != null && type.equals("JSP_CLOSE") && previous.getType().equals("JSP_CONTENT")) {
					if (! previous.getFullText().equals("<%"))
						previous = previous.getPrevious();
				}
				IStructuredDocumentRegion next = null;
				// Only a content region looks forward; a close region already ends the script.
				if (type.equals("JSP_CONTENT"))
					next = flat.getNext();
				int start = flat.getStartOffset();
				if (previous != null)
					start = previous.getStartOffset();
				int end = flat.getEndOffset();
				if (next != null)
					end = next.getEndOffset();
				type = "mle-language-script";
				// The span covers the delimiters so that the script handler sees the whole script,
				// opening token included.
				substitute = new TypedRegion(start, end-start, type);
			} else if (type.equals("JSP_DIRECTIVE_CLOSE") || type.equals("JSP_DIRECTIVE_NAME")) {
				IStructuredDocumentRegion previous = flat.getPrevious();
				// A region whose text itself starts with "<%@" already holds the opening, so no
				// previous region is added.
				if (flat.getText().startsWith("<%@")) previous = null;
				if (previous != null && type.equals("JSP_DIRECTIVE_CLOSE") && previous.getType().equals("JSP_DIRECTIVE_NAME")) {
					if (! previous.getFullText().equals("<%@"))
						previous = previous.getPrevious();
				}
				IStructuredDocumentRegion next = null;
				if (type.equals("JSP_DIRECTIVE_NAME"))
					next = flat.getNext();
				int start = flat.getStartOffset();
				if (previous != null)
					start = previous.getStartOffset();
				int end = flat.getEndOffset();
				if (next != null)
					end = next.getEndOffset();
				type = "mle-tag";
				substitute = new TypedRegion(start, end-start, type);
			} else
				return original(viewer, documentOffset);
			
			// Without a substitute, the structured region's own bounds are used, labelled with the
			// mapped type.
			if (substitute != null)
				mRegion = substitute;
			else
				mRegion = new TypedRegion(flat.getStartOffset(), flat.getLength(), type);
				
			String contentType = mRegion.getType();
			// The reader sees only the chosen region's text, starting at its offset.
			EclipseDocSourceReader reader = 	new EclipseDocSourceReader(viewer.getDocument(), mRegion.getOffset(), mRegion.getLength());
			mOriginalOffset = documentOffset;
			// Scripts whose handler is the JSP scripting handler, matched by class name, go to the
			// Java assistant before any DocContentAssistant is built.
			if (mRegion.getType().equals("mle-language-script")) {
				DocumentScriptingHandler h = Scanner.getScriptHandler(reader, mWideDoc);
				if (h != null && "com.m7.wide.jsp.scripting.JspScriptingHandler".equals(h.getClass().getName())) {
					IContentAssistProcessor pJava = mSourcePane.getMleSourceConfiguration().getJavaAssistantInstance(mSourceViewer);
					return pJava.computeCompletionProposals(viewer, documentOffset);
				}
			}
				
			// Create a doc assistant, initialize and compute proposals
			mDocAssistant = new DocContentAssistant();
			// The assistant analyses the region with the caret offset. It can still find a script
			// inside a tag region, which is why the handler check is repeated below.
			mDocAssistant.initialize(reader, mRegion.getOffset(), contentType, mWideDoc, documentOffset);
			
			if (mDocAssistant.isScript() && mDocAssistant.getScriptHandler() != null && "com.m7.wide.jsp.scripting.JspScriptingHandler".equals(mDocAssistant.getScriptHandler().getClass().getName())) {	
				IContentAssistProcessor pJava = mSourcePane.getMleSourceConfiguration().getJavaAssistantInstance(mSourceViewer);
				return pJava.computeCompletionProposals(viewer, documentOffset);
			}
			
			// Convert proposals to be usable by proposal popup
			
			ContentAssistantProposal[] proposals = mDocAssistant.getProposals();
			// Proposals from the assistant get relevance 0. An empty or null list falls back to
			// the editor's proposals, and the flag is cleared so that no error message accompanies
			// the fallback.
			mNoProposals = proposals == null || proposals.length == 0;
			if (mNoProposals) {
				mNoProposals = false;
				return original(viewer, documentOffset);
			}
			else
				return convert(proposals, 0);
		}
		catch (Throwable t)
		{
			// Log and report no proposals.
			LogMgr.getUnhandledExceptionLogger().error(t);
			// Any Throwable is logged and turned into a null result, with "no proposals" as the
			// error message.
			mNoProposals = true;
		}
		return null;
	}

	/**
	 * Runs the processor the editor itself would use for the partition type at the offset. When a
	 * document model exists and that processor is the JSP one, tag names (relevance 1200) or
	 * attribute names (900) from DocContentAssistant are added. It returns null when there is no
	 * active page, the editor is not a StructuredTextEditor, or no processor is found.
	 */
	private ICompletionProposal[] original(ITextViewer viewer,
			int documentOffset) {
		ITypedRegion region;
		try {
			// The partition is read again from the viewer's document, since the caller may come
			// here before mRegion is set.
			region = viewer.getDocument().getPartition(documentOffset);
		} catch (BadLocationException e1) {
			return null;
		}
		
		String type = region.getType();
		IWorkbenchPage page = JavaPlugin.getActivePage();
		if(page!=null) {
			// Uses the pane's text editor when a pane exists. Otherwise it takes the active
			// editor, or the WTP text editor of a multi-page editor that has no document.
			IEditorPart part = mSourcePane == null ? page.getActiveEditor() : mSourcePane.getTextEditor();
			if (mSourcePane == null && part instanceof DynamicMultiPageEditor && (((DynamicMultiPageEditor)part).getDocument() == null)) {
				part = ((DynamicMultiPageEditor)part).getWTPTextEditor();
			}
			// Parts that are not text editors are replaced by their ITextEditor adapter from the
			// active editor.
			if(! (part instanceof ITextEditor)) {
				part= (IEditorPart) page.getActiveEditor().getAdapter(ITextEditor.class);
			}
			if(part instanceof StructuredTextEditor) {
				// The configuration's own mapping for the partition type is tried first.
				IContentAssistProcessor assistant = mConfiguration.getOriginalContentAssistant(type);
				
				
				
				if (assistant == null) {
					try {
						// Reads the private viewer configuration of AbstractTextEditor by
						// reflection to reach the editor's content assistant. Any failure is
						// printed and leaves the processor null, so the method returns null.
						Field configField = AbstractTextEditor.class.getDeclaredField("fConfiguration");
						configField.setAccessible(true);
						StructuredTextViewerConfiguration cf = (StructuredTextViewerConfiguration) configField.get(part);
						assistant = cf.getContentAssistant(mSourceViewer).getContentAssistProcessor(type);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				if (assistant != null) {
					ICompletionProposal[] result = assistant.computeCompletionProposals(viewer, documentOffset);
					// Without a document model there is nothing to add, so the editor's proposals
					// are returned unchanged.
					if (mWideDoc == null) return result;
					if (assistant instanceof JSPContentAssistProcessor) {
						IStructuredDocument structuredDocument = (IStructuredDocument) viewer.getDocument();				
						// Text nodes are replaced by their nearest non-text ancestor, so that the
						// completion region is looked up in an element's start or end tag.
						IndexedRegion treeNode = ContentAssistUtils.getNodeAt((StructuredTextViewer)viewer, documentOffset);
						Node node = (Node) treeNode;
						while (node != null && node.getNodeType() == Node.TEXT_NODE && node.getParentNode() != null)
							node = node.getParentNode();
						
						IDOMNode xmlnode = (IDOMNode) node;
						int offsetNode = treeNode.getLength();
						IStructuredDocumentRegion sdRegion = ContentAssistUtils.getStructuredDocumentRegion((StructuredTextViewer)viewer, documentOffset);
						// The completion region is the token under the caret, and the match string
						// is the part of it typed before the caret.
						ITextRegion					completionRegion = getCompletionRegion(documentOffset, node);
						String matchString = getMatchString(sdRegion, completionRegion, documentOffset);

						// mRegion is rebuilt around the tag only for this partition class;
						// otherwise it keeps the value set by computeCompletionProposals.
						if (region instanceof SimpleStructuredTypedRegion) {
							if ( sdRegion.getFullText().equals("<>")) {
								mRegion = new TypedRegion(sdRegion.getStartOffset(), sdRegion.getLength(), "mle-tag");
							}
							else {
								IStructuredDocumentRegion previous = sdRegion.getPrevious();
								// Starts from the region set earlier. A previous structured region
								// that is a lone "<" is put in front so that the tag text is
								// complete.
								int start = mRegion.getOffset();
						
								int len = mRegion.getLength();
								
								if (previous != null && previous.getText().equals("<")) {
									start = previous.getStartOffset();
									len = mRegion.getLength() + previous.getLength();
								}
								String s;
								try {
									s = viewer.getDocument().get(start, len);
								} catch (BadLocationException e) {
									e.printStackTrace();
									return result;
								}
								// If another "<" follows the first character before the first ">",
								// the region is cut before it so that only one tag is analysed.
								// For s = "<a <b>", the "<" in "a <b>" is at 2 and ">" is at 5, so
								// len becomes 3 and covers "<a ".
								if (len > 1) {
									int indexofFirstOpen = s.substring(1).indexOf('<');
									int indexofFirstClose = s.indexOf('>');
									if (indexofFirstOpen < indexofFirstClose
											&& indexofFirstOpen > 0) {
										len = indexofFirstOpen + 1;
									} 
								}
								mRegion = new TypedRegion(start, len, "mle-tag");
							}
						}
						// The tag name region runs on over the white space after the name: a caret
						// there stands where the attributes go.
						boolean afterTagName = completionRegion instanceof TagNameRegion
								&& documentOffset > sdRegion.getStartOffset(completionRegion) + completionRegion.getTextLength();
						// The caret is on "<", inside the tag name, or in a bare "<>", so tag
						// names are offered.
						if (	completionRegion instanceof TagOpenRegion || 
								(completionRegion instanceof TagNameRegion && !afterTagName) || sdRegion.getFullText().equals("<>") ) {
							
							mDocAssistant = new DocContentAssistant();
							EclipseDocSourceReader reader = 	new EclipseDocSourceReader(viewer.getDocument(), mRegion.getOffset(), mRegion.getLength());
							mDocAssistant.initialize(reader, mRegion.getOffset(), "mle-tag", mWideDoc, documentOffset);
							int replaceOffset;
							// Proposals replace from the start of the completion region, so the
							// typed prefix is overwritten; a caret lying before that region
							// replaces from the caret.
							if ( documentOffset < sdRegion.getStartOffset(completionRegion)) replaceOffset = documentOffset;
							else
								replaceOffset = sdRegion.getStartOffset(completionRegion);
							// End tags get no tag-name proposals.
							if (mDocAssistant.getTagAnalyser().getTagInfo().getTagType() != ScannerTagInfo.END_TAG) {
								ContentAssistantProposal[] props = mDocAssistant.computeTagLibNames(matchString, replaceOffset);
								if (props != null && props.length > 0) {
									// Here the editor's proposals are the first argument, so MLDoc
									// names win over editor proposals with the same display
									// string. A bare "<>", or no editor proposals, gets MLDoc
									// names only. 1200 ranks tag names above attribute names at 900.
									if (result != null && (completionRegion instanceof TagOpenRegion ||
								    completionRegion instanceof TagNameRegion))
										result = merge(result, convert(props, 1200));
									else
										result = convert(props, 1200);
								}
							}
							
						}
						else if (completionRegion instanceof AttributeNameRegion || afterTagName
								|| completionRegion instanceof TagCloseRegion
								|| completionRegion.getType().equals("XML_EMPTY_TAG_CLOSE")) {
						
							// The caret is in attribute position, so attribute names are offered.
							// Here the assistant's names are the first argument to merge, so
							// editor proposals win on equal display strings.
							mDocAssistant = new DocContentAssistant();
							EclipseDocSourceReader reader = 	new EclipseDocSourceReader(viewer.getDocument(), mRegion.getOffset(), mRegion.getLength());
							mDocAssistant.initialize(reader, mRegion.getOffset(), "mle-tag", mWideDoc, documentOffset);
							int replaceOffset;
							if ( documentOffset < sdRegion.getStartOffset(completionRegion)) replaceOffset = documentOffset;
							else
								replaceOffset = sdRegion.getStartOffset(completionRegion);

							ContentAssistantProposal[] props = mDocAssistant.computeAttrNames(replaceOffset);
							if (props != null && props.length > 0) {
								result = result == null ? convert(props, 900) : merge(convert(props, 900), result);
							}
						}
										
					}
					// The editor processor's list, possibly merged or replaced. It stays null when
					// that processor returned null and nothing was added.
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Keeps every entry of the second list and adds an entry of the first only when no second-list
	 * entry has the same display string, ignoring case. The result is sorted with the WTP
	 * ProposalComparator. For first ["href","id"] and second ["HREF"], the result holds "HREF" and
	 * "id".
	 */
	private ICompletionProposal[] merge(
			ICompletionProposal[] jspResults, ICompletionProposal[] allResults) {
		List results = new ArrayList();
		List jspRes = Arrays.asList(jspResults);
		List all = Arrays.asList(allResults);
		results.addAll(all);
		for (int i = 0; i < jspResults.length; i++) {
			ICompletionProposal jspComp = jspResults[i];
			if (! hasSame(allResults, jspComp))
				results.add(jspComp);
		}
		Collections.sort(results, new ProposalComparator());

		return (ICompletionProposal []) results.toArray(new ICompletionProposal[results.size()]);
	}

	private boolean hasSame(ICompletionProposal[] allResults,
			ICompletionProposal jspComp) {
		for (int i = 0; i < allResults.length; i++) {
			ICompletionProposal comp = allResults[i];
			// A linear, case-insensitive scan over the whole list for each candidate.
			if (comp.getDisplayString().equalsIgnoreCase(jspComp.getDisplayString())) return true;
		}
		return false;
	}

	/**
	 * Returns the text of the region from its start up to the caret. For a region "tabl" starting
	 * at 20 with the caret at 23, that is "tab". It returns "" for a null or closing region, for
	 * "=" or tag-open tokens, for content, and when the caret lies past the region's text in its
	 * trailing whitespace.
	 */
	protected String getMatchString(IStructuredDocumentRegion parent, ITextRegion aRegion, int offset)
    {
        String matchString = null;

        if (aRegion != null && !isCloseRegion(aRegion))
        {

            String regionType = aRegion.getType();

            if ((regionType == DOMRegionContext.XML_TAG_ATTRIBUTE_EQUALS) || (regionType == DOMRegionContext.XML_TAG_OPEN)
                    || (offset > parent.getStartOffset(aRegion) + aRegion.getTextLength()))
            {
                matchString = ""; //$NON-NLS-1$
            }
            else if (regionType == DOMRegionContext.XML_CONTENT)
            {
                matchString = ""; //$NON-NLS-1$
            }
            else if ((parent.getText(aRegion).length() > 0) && (parent.getStartOffset(aRegion) < offset))
            {
                matchString = parent.getText(aRegion).substring(0, offset - parent.getStartOffset(aRegion));
            }
            else
            {
                matchString = ""; //$NON-NLS-1$
            }
        }
        else
        {
            matchString = ""; //$NON-NLS-1$
        }
        return matchString;
    }

    /**
     * True for the closing-delimiter types of XML constructs and JSP blocks, for which no typed
     * prefix is taken.
     */
    protected boolean  isCloseRegion(ITextRegion region)
    {
       String type = region.getType();
       return type == DOMRegionContext.XML_PI_CLOSE || 
        type == DOMRegionContext.XML_TAG_CLOSE || 
        type == DOMRegionContext.XML_EMPTY_TAG_CLOSE || 
        type == DOMRegionContext.XML_CDATA_CLOSE || 
        type == DOMRegionContext.XML_COMMENT_CLOSE || 
        type == DOMRegionContext.XML_ATTLIST_DECL_CLOSE || 
        type == DOMRegionContext.XML_ELEMENT_DECL_CLOSE || 
        type == DOMRegionContext.XML_DOCTYPE_DECLARATION_CLOSE || 
        type.equals(DOMJSPRegionContexts.JSP_CLOSE) ||
        type.equals(DOMJSPRegionContexts.JSP_COMMENT_CLOSE) ||
        type.equals(DOMJSPRegionContexts.JSP_DIRECTIVE_CLOSE) ||
        type == DOMRegionContext.XML_DECLARATION_CLOSE;       
    }
    
    /**
     * Picks the token under an offset within one structured region, preferring the token the caret
     * has just finished.
     */
    protected ITextRegion getCompletionRegion(int offset, IStructuredDocumentRegion sdRegion)
    {
        ITextRegion aRegion = sdRegion.getRegionAtCharacterOffset(offset);

        if (aRegion == null)
        {
        	return null;
        }
        else if (sdRegion.getStartOffset(aRegion) == offset)
        {
            // At the very start of this structured region, when the previous one is unfinished,
            // the token is taken from the previous region one character back.
            if (sdRegion.getStartOffset(aRegion) == sdRegion.getStartOffset() && sdRegion.getPrevious() != null && !sdRegion.getPrevious().isEnded())
            {
                aRegion = sdRegion.getPrevious().getRegionAtCharacterOffset(offset - 1);
            }
            else
            {
                ITextRegion prevRegion = sdRegion.getRegionAtCharacterOffset(offset - 1);
                // A preceding token with no trailing whitespace (text length equal to full length)
                // wins, so a caret just after "<" or a name counts as being on it.
                if (prevRegion != null && prevRegion != aRegion && prevRegion.getTextLength() == prevRegion.getLength())
                    aRegion = prevRegion;
            }
        }
        else if (offset > sdRegion.getStartOffset(aRegion) + aRegion.getTextLength())
        {
            // A caret past a token's text, in its trailing whitespace, moves to the token that
            // follows it.
            ITextRegion newRegion = sdRegion.getRegionAtCharacterOffset(sdRegion.getStartOffset(aRegion) + aRegion.getLength());
            if (newRegion != null)
                aRegion = newRegion;
        }
        if (aRegion != null && aRegion.getType() == DOMRegionContext.WHITE_SPACE)
        {
            // A whitespace token is replaced by the token just before it.
            ITextRegion newRegion = sdRegion.getRegionAtCharacterOffset(sdRegion.getStartOffset(aRegion) - 1);
            if (newRegion != null)
                aRegion = newRegion;
        }
        return aRegion;
    }
	
	/**
	 * Finds the token to complete on, starting from a DOM node. Offsets inside the node's start or
	 * end tag are resolved by the region-based overload; other offsets use the structured region
	 * at the offset.
	 */
	protected ITextRegion getCompletionRegion(int documentPosition, Node domnode)
    {
		if (domnode == null) return null;
		// Try and get the region that represents what we are completing on
        ITextRegion result = null;
        ITextRegion completionRegion = null;

        int pos = documentPosition;
        IStructuredDocumentRegion flatNode = null;
        
        IDOMNode node = (IDOMNode) domnode;
        if(node.getNodeType() == Node.DOCUMENT_NODE) {
        	if(node.getStructuredDocument().getLength() == 0) {
        		// empty file
        		return null;
        	}
        	// For the document node, the offset steps back one character at a time until a
        	// structured region holds a token there.
        	result=node.getStructuredDocument().getRegionAtCharacterOffset(pos).getRegionAtCharacterOffset(pos);
        	while (result==null){
        		pos--;
        		result=node.getStructuredDocument().getRegionAtCharacterOffset(pos).getRegionAtCharacterOffset(pos);
        	}
        	return result;
        }

        // check the start tag and end tags as region as they both
        // contain start and end regions
        IStructuredDocumentRegion startTag = node.getStartStructuredDocumentRegion();
        IStructuredDocumentRegion endTag = node.getEndStructuredDocumentRegion();

        // The end bound is exclusive, so a caret just past a tag's last character is resolved
        // through the structured document instead.
        if (startTag != null && startTag.getStartOffset() <= pos && pos < startTag.getStartOffset() + startTag.getLength())
        {
            flatNode = startTag;
        }
        else if (endTag != null && endTag.getStartOffset() <= pos && pos < endTag.getStartOffset() + endTag.getLength())
        {
            flatNode = endTag;
        }

        if (flatNode != null)
        {
            completionRegion = getCompletionRegion(pos, flatNode);
        }
        else
        {
            // otherwise get the region directly from the structured document
        	flatNode = node.getStructuredDocument().getRegionAtCharacterOffset(pos);
            if(flatNode.getStartOffset() <= documentPosition && flatNode.getEndOffset() >= documentPosition) {
            	// At the start of a region, the last token of the previous region is used when the
            	// token at the caret is not content, or when the previous region ends in an open
            	// or end-tag-open token.
            	if (pos == flatNode.getStartOffset() && flatNode.getPrevious() != null && ((flatNode.getRegionAtCharacterOffset(documentPosition) != null && flatNode.getRegionAtCharacterOffset(documentPosition).getType() !=  DOMRegionContext.XML_CONTENT) || flatNode.getPrevious().getLastRegion().getType() == DOMRegionContext.XML_TAG_OPEN || flatNode.getPrevious().getLastRegion().getType() == DOMRegionContext.XML_END_TAG_OPEN))
                    completionRegion = flatNode.getPrevious().getLastRegion();
                else if (flatNode.getEndOffset()==documentPosition) {
					// A caret at the region's end completes on its last token; elsewhere inside,
					// on its first token.
					completionRegion = flatNode.getLastRegion();
				}
                else
                    completionRegion = flatNode.getFirstRegion();
            }
            else
            	completionRegion = flatNode.getLastRegion();
        }

        return completionRegion;
    }

	private boolean wrongPartition(ITypedRegion region) {
		return false;
	}

	/**
	 * True when the constructor already supplied both fields. Otherwise it looks for a multi-page
	 * editor with a document editor, takes its document, and takes the source pane from its text
	 * editor; the fields keep these values for later calls.
	 */
	private boolean checkdoc() {
		if (mSourcePane != null && mWideDoc != null) return true;
		IWorkbenchPage page = JavaPlugin.getActivePage();
		if(page!=null) {
			IEditorPart part = page.getActiveEditor();
			if ((part instanceof DynamicMultiPageEditor) &&
					((DynamicMultiPageEditor)part).getDocEditor() != null) {
				mWideDoc = ((DynamicMultiPageEditor)part).getDocEditor().getDocument();
				if (mWideDoc != null) {
					mSourcePane = ((DynamicMultiPageEditor)part).getTextEditor().getSourcePane();
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Wraps each proposal in a TagCompletionProposal with the given relevance and an image from
	 * the cache keyed by this processor. This processor is passed as follow-up source only for
	 * proposals flagged as follow-ups. Null input gives null.
	 */
	private ICompletionProposal[] convert(ContentAssistantProposal[] proposals, int defaultRelevance) 
	{
		if (proposals != null)
		{
			TagCompletionProposal[] converted = new TagCompletionProposal[proposals.length];
			for (int i = 0; i < proposals.length; i++)
			{
				ContentAssistantProposal cp = proposals[i];
				Image img = null;
				
				if (cp.getImageUrl() != null)
				{
					img = EclipseImageCache.getImage(this, cp.getImageUrl());
				}
				TagCompletionProposal tp = new TagCompletionProposal(	cp, img, 
																		cp.isFollowUpProposal() ? this : null, 
																		mSourcePane, defaultRelevance);
				converted[i] = tp;
			}
			return converted;
		}
		return null;
	}

	/**
	 * Uses the region and assistant left by the last completion call, and delegates to the Java
	 * assistant only when the script handler is the JSP scripting handler; otherwise it returns
	 * null.
	 */
	public IContextInformation[] computeContextInformation(ITextViewer viewer, int documentOffset) 
	{
		// Dereferences the source pane directly, so this relies on a pane set by the constructor
		// or by checkdoc.
		IContentAssistProcessor pJava = mSourcePane.getMleSourceConfiguration().getJavaAssistantInstance(mSourceViewer);
		if (mRegion.getType().equals("mle-language-script") && pJava != null ) {
			DocumentScriptingHandler h = Scanner.getScriptHandler(new EclipseDocSourceReader(viewer.getDocument(), mRegion.getOffset(), mRegion.getLength()), mWideDoc);
			if (h != null && "com.m7.wide.jsp.scripting.JspScriptingHandler".equals(h.getClass().getName())) {
				return pJava.computeContextInformation(viewer, documentOffset);
			}
		}
				
		if (mDocAssistant == null)
			return null;
		if (mDocAssistant.isScript() && mDocAssistant.getScriptHandler() != null && "com.m7.wide.jsp.scripting.JspScriptingHandler".equals(mDocAssistant.getScriptHandler().getClass().getName())) {	
			return pJava.computeContextInformation(viewer, documentOffset);
		}
		return null;
	}

	/**
	 * Typing any of these characters opens the proposal list automatically.
	 */
	public char[] getCompletionProposalAutoActivationCharacters() 
	{
		return sActivationChars;
	}

	public char[] getContextInformationAutoActivationCharacters() 
	{
		// Null means no character triggers context information automatically.
		return null;
	}

	public String getErrorMessage() 
	{
		// Set only after a completion call ended in an exception.
		return mNoProposals ? "no proposals" : null;
	}

	/**
	 * Follows the same routing as computeContextInformation, returning the Java assistant's
	 * validator for JSP scripting regions, but with null checks on the pane, its configuration,
	 * the region and the viewer.
	 */
	public IContextInformationValidator getContextInformationValidator() 
	{
		if(mSourcePane == null){
			return null;
		}

		MleSourceConfiguration mleSourceConfig = mSourcePane.getMleSourceConfiguration();
		if (mleSourceConfig == null) {
			return null;
		}
		
		IContentAssistProcessor pJava = mleSourceConfig.getJavaAssistantInstance(mSourceViewer);
		
		if(pJava!=null){	
			if (mRegion != null && mSourceViewer != null && "mle-language-script".equals(mRegion.getType())) {
				DocumentScriptingHandler h = Scanner.getScriptHandler(new EclipseDocSourceReader(mSourceViewer.getDocument(), mRegion.getOffset(), mRegion.getLength()), mWideDoc);
				if (h != null && "com.m7.wide.jsp.scripting.JspScriptingHandler".equals(h.getClass().getName())) {
					return pJava.getContextInformationValidator();
				}	
			}
			if (mDocAssistant == null)
			{
				return null;
			}
			
			if (mDocAssistant.isScript() && mDocAssistant.getScriptHandler() != null && "com.m7.wide.jsp.scripting.JspScriptingHandler".equals(mDocAssistant.getScriptHandler().getClass().getName())) {	
				return pJava.getContextInformationValidator();
			}
		}
		return null;
	
	}
}
