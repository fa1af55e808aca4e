/*
 * A reference entry for one destination file that equals another only when their files are equal.
 * The constructor records the first location, so getFirstLocation does not return null after
 * construction.
 */
package com.m7.wide.project.artifact.collectors.helper;

import com.m7.util.ObjectUtil;

import java.io.File;

public class FileReferenceEntry extends AbstractReferenceEntry{
	  private final File dest;
	  
	public FileReferenceEntry(File file, boolean validateOnContentChange,
			int offset, int length, byte refType) {
		super(refType, validateOnContentChange);
		this.dest = file;
		addLocation(offset, length, refType);
	}
	
	public boolean equals(Object obj){
		if (obj == null || !(obj instanceof FileReferenceEntry))
			return false;

		return ObjectUtil.equalObjects(dest, 
					((FileReferenceEntry)obj).dest);
		
		
	}
	public int hashCode(){
		return dest == null ? 0 : dest.hashCode();
	}

	public File getDest() {
		return dest;
	}

}
