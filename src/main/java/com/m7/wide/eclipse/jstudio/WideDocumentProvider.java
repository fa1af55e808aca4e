/*
 * Supplies the text document and annotation model for the editor. WideDocEditorInput gets special
 * handling: its text comes from the source text of the wrapped mldoc Document instead of being
 * read from a file. It also gets an MlePartitioner when that partitioner accepts the document, and
 * an annotation model built by Factory. Any other input falls through to FileDocumentProvider.
 */
package com.m7.wide.eclipse.jstudio;

import com.m7.wide.LogMgr;
import com.m7.wide.eclipse.source.annotation.Factory;
import com.m7.wide.eclipse.source.syntaxhighlight.MlePartitionner;
import com.m7.wide.mldoc.CharacterContent;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentUtil;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.FileDocumentProvider;

public class WideDocumentProvider extends FileDocumentProvider {

	@Override
	protected boolean setDocumentContent(IDocument document, IEditorInput editorInput, String encoding) throws CoreException {

		if (editorInput instanceof WideDocEditorInput) {

			Document doc = ((WideDocEditorInput) editorInput).getDocument();

			CharacterContent content = DocumentUtil.getDocSourceText(doc);

			// Copies the whole character content, from 0 to its length, into the JFace document.
			// Returning true reports that the content was set, so the base file loading is
			// skipped.
			document.set(content.getString(0, content.length()));
			return true;
		}

		return super.setDocumentContent(document, editorInput, encoding);
	}

	@Override
	protected IDocument createDocument(Object element) throws CoreException {

		// Only a WideDocEditorInput gets the wide partitioner; other inputs keep the base document.
		IDocument doc = super.createDocument(element);
		if (!(element instanceof WideDocEditorInput)) {
			return doc;
		}

		// create the widePartitionner
		Document wideDoc = ((WideDocEditorInput) element).getDocument();
		// May be null when MlePartitioner rejects the document; the check below then skips
		// connecting.
		IDocumentPartitioner partitionner = getWidePartitionner(wideDoc);
		doc.setDocumentPartitioner(partitionner);

		// A failing connect, even an Error, is only logged, and the document is still returned.
		try {
			if (partitionner != null) {
				partitionner.connect(doc);
			}
		} catch (Throwable x) {

			LogMgr.getUnhandledExceptionLogger().error("partitionning failed", x);
		}

		return doc;
	}

	private IDocumentPartitioner getWidePartitionner(Document doc) {

		// Returning null means no wide partitioner for this document.
		if (MlePartitionner.canHandle(doc)) {
			return new MlePartitionner(doc);
		}
		return null;
	}

	@Override
	protected IAnnotationModel createAnnotationModel(Object element) throws CoreException {

		if (element instanceof WideDocEditorInput) {

			return Factory.newMleAnnotationModel((WideDocEditorInput) element);
		}

		return super.createAnnotationModel(element);
	}

	/**
	 * Empty override: a moved or deleted file leaves the open editor as it is, instead of the base
	 * provider's handling.
	 */
	protected void handleElementMoved(IFileEditorInput fileEditorInput, IPath path) {
		/* NO-OP */
	}

	protected void handleElementDeleted(IFileEditorInput fileEditorInput) {
		/* NO-OP */
	}
}
