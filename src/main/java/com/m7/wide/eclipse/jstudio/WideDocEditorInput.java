package com.m7.wide.eclipse.jstudio;

import com.m7.wide.mldoc.Document;

import org.eclipse.ui.IEditorInput;

/**
 * Editor input that also carries a wide Document.
 */
public interface WideDocEditorInput extends IEditorInput 
{
  /**
	* getDocument.
	* @return the wide document 
	*/
	public Document getDocument();
	/**
	 * setDocument.
	 * @param document the wide document
	 */	  
  public void setDocument(Document document); 
}
