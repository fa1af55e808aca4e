package com.m7.wide.project.artifact;

import com.m7.wide.LogMgr;

import java.io.File;
import java.io.Serializable;

/**
 * The location of an artifact reference within another artifact. We need to
 * save the length of the reference as well as the offset.
 */
public class ArtifactRefLocation implements Serializable 
{
	public static final long serialVersionUID = 1;
	
	/**
	 * Flag bit in the reference type marking the reference as visible.
	 */
	private static final byte REF_VISIBLE = 0x40;
	
	private int mOffset;
    private int mLength;
    /**
     * The low five bits (0x1f) hold the reference type and bit 0x40 holds visibility.
     */
    private byte mRefType;
    
    public ArtifactRefLocation(int offset, int length, byte refType, boolean isVisible)
    {
        mOffset = offset;
        mLength = length;
        mRefType = refType;
    	if (isVisible)
    		mRefType |= REF_VISIBLE;
    }

    public int getLength()
    {
        return mLength;
    }

    public int getOffset()
    {
        return mOffset;
    }

    public int getReferenceType()
    {
        // The visibility bit is masked off, so a stored 0x43 (type 3, visible) returns 3.
        return mRefType & 0x1f;
    }

    public void setReferenceType(byte refType)
    {
    	// Visibility is read before the type is overwritten, so a new type keeps the visible flag.
    	boolean isVisible = isVisible();
    	mRefType = refType;
    	if (isVisible)
    		mRefType |= REF_VISIBLE;
    }
    
    public boolean isVisible()
    {
    	return (mRefType & REF_VISIBLE) != 0;
    }
    
    public void setVisible(boolean isVisible)
    {
    	// This clears the visible bit and every bit above 0x1f before the flag is applied again.
    	mRefType = (byte) (mRefType & 0x1f);
    	if (isVisible)
    		mRefType |= REF_VISIBLE;
    }

    /**
     * @param artifact artifact in which the document reference occurs
     * @param artifactFileText content of the file containing that artifact.
     * @param loc location instance
     */
    public static String getTagText(IArtifact artifact, String artifactFileText, ArtifactRefLocation loc)
    {
		// now get the tag text:
        File file = artifact.getDefinitionFile();
		// Anything not defined in a .java file, including an artifact with no definition file, is
		// treated as markup and widened to its enclosing tag.
		boolean isXml = file == null ||
			!file.getName().endsWith(".java");
		// A zero or negative length yields "".
		if (loc.mLength > 0)
		{
			try
			{
		    	int offset = loc.mOffset;
		    	int endOffset = loc.mOffset + loc.mLength - 1;
		    	if (isXml)
		    	{
					// find start and end of tag:
					for(; offset > 0 && artifactFileText.charAt(offset) != '<'; offset--);
					for (; endOffset > 0 && artifactFileText.charAt(endOffset) != '>'; endOffset++);
				}
		    	
				// The substring end is exclusive, hence +1 to include the last character.
				return artifactFileText.substring(offset, endOffset + 1);
			}
			catch (Throwable t)
			{
				// Any failure, such as an index outside the text, is logged, and "" is returned.
				LogMgr.getUnhandledExceptionLogger().error(t);
			}
		}
		return "";
    }
	
	public boolean equals(Object obj)
	{
        if (!(obj instanceof ArtifactRefLocation))
            return super.equals(obj);

		if (obj == null)
			return super.equals(obj);
		
		ArtifactRefLocation other = (ArtifactRefLocation) obj;
		// The raw type byte is compared, so the visibility flag takes part in equality.
		return mLength == other.mLength && mOffset == other.mOffset && mRefType == other.mRefType;
	}

}
