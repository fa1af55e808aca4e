/*
 * Base for elements that include another file. Callers set the include URL, length and error
 * message; validate reports a stored error as a warning, and collectArtifacts registers the
 * included local file with the artifact manager. fileChanged adds bit 1 for a static include whose
 * URL changed, and invalidateCache clears the stored error.
 */
package com.m7.wide.mldoc.elemkit;

import com.m7.util.UrlUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementMessage;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.project.artifact.collectors.IArtifactCollectionMgr;

import java.io.File;
import java.net.URL;
import java.util.List;

/**
 * <code>IncludeElem</code> is a base class for
 * elements that include another file.
 */
public abstract class IncludeElem
	extends TagElem
{
   private URL mIncludeUrl;
   private int mIncludeLen;
   private String mIncludeFileErr;

	public IncludeElem(Document doc)
	{
		super(doc);
	}

	public int getIncludeLen()
	{
		return mIncludeLen;
	}

	public void setIncludeLen(int includeLen)
	{
		mIncludeLen = includeLen;
	}

	public void setIncludeFileError(String  error)
	{
		mIncludeFileErr = error;
	}

	protected boolean shouldValidateIncludeError()
	{
		return true;
	}

	public void setIncludeUrl(URL  url)
	{
		mIncludeUrl = url;
	}

	public URL getIncludeUrl()
	{
		return mIncludeUrl;
	}

	public abstract String getIncludeUri();

	public boolean isPageInclude()
	{
		return true;
	}

	public boolean reparseOnModify()
	{
		return isStaticInclude();
	}

	public boolean isStaticInclude()
	{
		return true;
	}

	/**
	 * With the default isPageInclude of true this returns false, so subclasses choose the
	 * dependency kind by overriding isPageInclude.
	 */
	public boolean isFileContentDependency()
	{
		return !isPageInclude();
	}

	public void validate(List errors)
	{
		super.validate(errors);
		if (mIncludeFileErr != null && shouldValidateIncludeError())
			errors.add(new ElementMessage(this, mIncludeFileErr, ElementMessage.WARNING));
	}

	public void collectArtifacts(IArtifactCollectionMgr mgr)
	{
		super.collectArtifacts(mgr);

		// Subclasses that turn off error validation also skip artifact collection.
		if (shouldValidateIncludeError())
		{
			URL url = getIncludeUrl();
			if (url == null)
				return;
	
			File includeFile = UrlUtil.getUrlFile(url);
			// URLs that do not map to a local file register nothing.
			if (includeFile == null)
				return;

			if (isFileContentDependency())
				mgr.addDocumentToFileDependancy(includeFile, this, null, (byte)2);
			else
				mgr.addReferencedFile(mgr.getArtifactFileBeignCollected(), includeFile, true, this, null,
					(byte)2);
		}
	}

	public int fileChanged(URL url)
	{
		int action = (isStaticInclude() && url.equals(getIncludeUrl())) ? 1 : 0;
		return super.fileChanged(url) | action;
	}

	protected void invalidateCache(boolean invalidateAttrValuesCache)
	{
		// The error is dropped before the superclass clears its caches, so only a later
		// setIncludeFileError brings it back.
		mIncludeFileErr = null;
		super.invalidateCache(invalidateAttrValuesCache);
	}
}
