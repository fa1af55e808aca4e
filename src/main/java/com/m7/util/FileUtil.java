package com.m7.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for copying, deleting, reading, writing and listing files. Error messages come
 * from Resource.
 */
public class FileUtil {

	/**
	 * Copies the source file/folder to the destination file/folder, overwriting
	 * the destination if it already exists.
	 * This is a recursive method that performs a deep copy.
	 *
	 * @param src the source file/folder
	 * @param dest the destination file/folder
	 * @exception IOException if the file/folder could not be created/copied
	 */
    static public void copyFiles(File src, File dest) throws IOException {
        // A directory is copied by creating the destination and recursing on each child name, so
        // the whole tree is mirrored. An existing destination directory is reused and any extra
        // content in it is kept.
        if (src.isDirectory()) {
            if (!dest.exists() && !dest.mkdirs()) {
                throw new IOException(Resource.get(Resource.CREATE_DIR_ERR, dest));
            }
            String [] list = src.list();
            for (int i=0; i<list.length; ++i) {
                copyFiles(new File(src, list[i]), new File(dest, list[i]));
            }
        } else {
            // A read-only destination is refused before any stream is opened, so its content is
            // never truncated.
            if (dest.exists() && !dest.canWrite()) {
                throw new IOException(Resource.get(Resource.FILE_READONLY_ERR, dest));
            }
            // Missing parent folders are created so that a single file can be copied to a path
            // that does not exist yet.
            File destDir = dest.getParentFile();
            if (destDir != null && !destDir.exists() && !destDir.mkdirs()) {
                throw new IOException(Resource.get(Resource.CREATE_DIR_ERR, dest));
            }
			FileInputStream fin = null;
			FileOutputStream fout = null;
			BufferedInputStream bfin = null;
			BufferedOutputStream bfout = null;
			boolean failed = false;
			// deleteFile becomes true only after the output stream is opened, because that is the
			// point where dest may have been created or truncated. A failure before that leaves an
			// existing dest untouched.
			boolean deleteFile = false;
            try {
                fin = new FileInputStream(src);
				// The byte-by-byte loop below goes through 8192-byte buffers, so each byte does
				// not become its own file system call.
				bfin = new BufferedInputStream(fin, 8192);
				fout = new FileOutputStream(dest);
				deleteFile = true;

				bfout = new BufferedOutputStream(fout, 8192);
				int c;
				while ((c = bfin.read()) >= 0) bfout.write(c);

            } catch (IOException ex) {
                // Set before rethrowing so that the finally block removes the partial destination.
                failed = true;
                throw ex;
            } finally {
				// The inputs are closed first. The output buffer is flushed before the underlying
				// stream so that buffered bytes reach the file.
				try {
					if (bfin != null) bfin.close();
					if (fin != null) fin.close();
					if (bfout != null) {
						bfout.flush();
						bfout.close();
					}
					if (fout != null) {
						fout.flush();
						fout.close();
					}
				} catch (IOException ex) {
					// A failure while flushing or closing also counts as a failed copy, and the
					// destination is deleted.
					failed = true;
					throw ex;
				}
				finally {
					//cleanup if failed
					if (failed && deleteFile) {
						dest.delete(); //clean up on any error
					}
				}
				if (failed && deleteFile)
					dest.delete(); //clean up on any error
            }
        }
    }

    /**
     * Deletes a folder including content.
     * @param folder the folder to delete
     */
    public static void deleteFolder(File folder) throws IOException {
        // Contents are removed first because File.delete only removes empty directories. listFiles
        // returns null when the folder cannot be listed; in that case only the folder itself is
        // attempted.
        File[] files = folder.listFiles();
        if (files != null) {
            for(int i=0; i<files.length; i++) {
                File f = files[i];
                if (f.isDirectory()) {
                    deleteFolder(f);
                } else {
                    deletePath(f);
                }
            }
        }
        deletePath(folder);
    }

    /**
     * Deletes a file or folder.
     * @param f the file or path to delete
     * @throws IOException if the file or folder cannot be deleted
     */
    public static void deletePath(File f) throws IOException {
        // File.delete reports failure by returning false. Here it becomes an IOException whose
        // message depends on whether the path is a directory.
        if (!f.delete()) {
            String msgId = f.isDirectory() ? Resource.DELETE_FOLDER_ERR : Resource.DELETE_FILE_ERR;
            throw new IOException(Resource.get(msgId, f.getPath()));
        }
    }

    /**
     * Deletes the files contained in the specified folder recursively without deleting the folders.
     * @param folder the folder from which to delete the files
     * @throws IOException if an error occurs while deleting the files
     */
    public static void deleteFiles(File folder) throws IOException {
        // Subdirectories are descended into but kept, so the folder tree survives with no files in
        // it. The first file that cannot be deleted aborts the rest.
        File[] files = folder.listFiles();
        if (files != null) {
            for(int i=0; i<files.length; i++) {
                File f = files[i];
                if (f.isDirectory()) {
                    deleteFiles(f);
                } else {
                    deletePath(f);
                }
            }
        }
    }

    /**
     * Read a text file line by line, then concatenate the lines using the default System line
     * separator string.
     *
     * @param file the input file
     * @return the file content with lines separated by the default System line separator
     * @exception IOException if the file could not be read
     */
    public static String readTextFile(File file) throws IOException {
        // Line terminators are replaced by the platform separator. No separator follows the last
        // line.
        return readTextFile(file, System.getProperty("line.separator"));
    }

    /**
     * Read a reader as a text file line by line, then concatenate the lines using the default 
     * system line separator string.
     *
     * @param reader the input reader
     * @return the file content with lines separated by the default System line separator
     * @exception IOException if the file could not be read
     */
    public static String readTextFile(Reader reader) throws IOException {
        return readTextFile(reader, System.getProperty("line.separator"));
    }

    /**
     * Read  an input stream as a text file line by line, then concatenate the lines using the
     * default system line separator string. The default platform encoding is used.
     *
     * @param is the InputStream to read
     * @return the file content with lines separated by the default System line separator
     * @exception IOException if the file could not be read
     */
    public static String readTextFile(InputStream is) throws IOException {
        return readTextFile(is, System.getProperty("line.separator"));
    }

    /**
     * Read a text file line by line, then concatenate the lines using the given separator string.
     *
     * @param file the input file
     * @param lineSep String used to separate lines (typically System.getProperty("line.separator"))
     * @return the file content with lines separated with the specified separator
     * @exception IOException if the file could not be read
     */
    public static String readTextFile(File file, String lineSep) throws IOException {
        // FileReader uses the platform default encoding.
        FileReader fr = new FileReader(file);
        try {
            return readTextFile(fr, lineSep);
        } finally {
            fr.close();
        }
    }

    /**
     * Read a reader as a text stream line by line, then concatenate the lines using the 
     * given separator string.
     *
     * @param reader the reader to read from
     * @param lineSep String used to separate lines (typically, 
     *        System.getProperty("line.separator"))
     * @return the file content with lines separated with the specified separator
     * @exception IOException if the file could not be read
     */
    public static String readTextFile(Reader reader, String lineSep) throws IOException {
        // Closing br also closes the given reader, so the reader cannot be reused afterwards.
        // readLine accepts \n, \r\n or \r, so mixed line endings all become lineSep.
        BufferedReader br = new BufferedReader(reader);
        StringBuffer buffer = new StringBuffer();
        try {
            String temp;
            while ((temp = br.readLine()) != null) {
                // The separator is added only once some text exists. Leading empty lines therefore
                // vanish: lines "", "", "a" give "a". Lines "a", "", "b" give "a" + sep + sep +
                // "b".
                if (buffer.length() != 0) {
                    buffer.append(lineSep);
                }
                buffer.append(temp);
            }
        } finally {
            br.close();
        }
        return buffer.toString();
    }


    /**
     * Read an input stream as a text file line by line, then concatenate the lines using the
     * given separator string.
     *
     * @param is the InputStream to read from
     * @param lineSep String used to separate lines (typically,
     *        System.getProperty("line.separator"))
     * @return the file content with lines separated with the specified separator
     * @exception IOException if the file could not be read
     */
    public static String readTextFile(InputStream is, String lineSep) throws IOException {
        // Bytes are decoded with the platform default encoding.
        InputStreamReader isr = new InputStreamReader(is);
        try {
            return readTextFile(isr, lineSep);
        } finally {
            isr.close();
        }
    }

    /**
     * Write a string to a given text file. The default system encoding is used.
     *
     * @param file the output file
     * @param data the content of the file to write
     * @exception IOException if the file could not be written
     */
    public static void writeTextFile(File file, String data) throws IOException {
        // getBytes() encodes with the platform default encoding. The file is replaced, not
        // appended to.
        writeFile(file, data.getBytes());
    }


    /**
     * Reads an input stream as a text stream.
     * The default system encoding is used.
     *
     * @param input The InputStream to read
     * @return the file content as text
     * @exception IOException if the file could not be read
     */
    public static String readFile(InputStream input) throws IOException {
        InputStreamReader reader = new InputStreamReader(input);
        BufferedReader bufferedReader = new BufferedReader(reader);
        // Reads in 32768-char chunks and keeps line endings exactly as they are, unlike
        // readTextFile.
        char[] buffer = new char[32768];
        StringBuffer result = new StringBuffer();
        try {
            int count;
            while ((count = bufferedReader.read(buffer)) != -1) {
                result.append(buffer, 0, count);
            }
        } finally {
			buffer = null;
            bufferedReader.close();
            reader.close();
        }
        return result.toString();
    }

    /**
     * Reads a file and returns its content in an array of bytes.
     * @param src the source file to read
     * @return the file content in an array of bytes
     * @exception IOException if the file cannot be read
     */
    public static byte[] readFile(File src) throws IOException {
        FileInputStream fin = new FileInputStream(src);
        try {
            // The array is sized from File.length(). Files over Integer.MAX_VALUE bytes are
            // rejected because Java arrays are indexed by int.
            long fileLen = src.length();
            if (fileLen > Integer.MAX_VALUE) {
                throw new IOException("file length too big to be read by " +
                        "com.m7.util.FileUtil.readFile: " + fileLen);
            }
            byte[] bytes = new byte[(int) fileLen];
            fin.read(bytes);
            return bytes;
        } finally {
            fin.close();
        }
    }

    /**
     * Writes the specified array of bytes to the specified file, replacing its content.
     * Fails if the destination file exists and is not writable.
     *
     * @param dest the file to write to
     * @param bytes the array of bytes to write
     * @exception IOException if the file could not be written
     */
    public static void writeFile(File dest, byte[] bytes) throws IOException {

        if (dest.exists() && !dest.canWrite()) {
            throw new IOException(Resource.get(Resource.FILE_READONLY_ERR, dest));
        }

        // The false flag truncates an existing file instead of appending to it.
        FileOutputStream fout = new FileOutputStream(dest.getPath(), false);
        try {
            fout.write(bytes);
        } finally {
            fout.flush();
            fout.close();
        }
    }

    /**
     * Removes the file extension (if any) from a given file name.
     *
     * @param fileName the file name
     * @return the specified name without any extension
     */
    public static String removeFileExtension(String fileName) {
        // Only the last extension is removed: "a.tar.gz" gives "a.tar", and ".profile" gives "".
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex < 0) {
            return fileName;
        } else {
            return fileName.substring(0, dotIndex);
        }
    }

    /**
     * Returns the file extension from a given file name.
     * If the given name has no extension, null is returned.
     *
     * @param fileName the file name
     * @return the file extension or null if the file name has no extension
     */
    public static String getFileExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        // "a.tar.gz" gives "gz". A name ending in a dot gives "" rather than null.
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex < 0) {
            return null;
        } else {
            return fileName.substring(dotIndex+1);
        }
    }

    /**
     * Converts a File object into a URL object.
     * @param file the File to convert into a URL
     * @return the URL of the file or null if it could not be created
     * @see File#toURL
     */
    public static URL getFileUrl(File file) {
        try {
            // Returns null instead of throwing when no URL can be built.
            return file.toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }
    /**
     * Returns the list of files in the specified directory.
     * 
     * @param directory directory to traverse
     * @param extension file extension to filter for
     * @param deep whether to search recursively
     * @return a <code>List</code> of files in the specified directory
     */
    public static List getFiles(File directory, String extension, boolean deep) {
    	// Returns an empty list when the directory cannot be listed. The extension is a
    	// case-insensitive suffix of the whole name, so "txt" also matches "mytxt"; pass ".txt" to
    	// require the dot.
    	List result = new ArrayList();
    	File[] files = directory.listFiles();
    	if(files == null) {
    		return result;
    	}
    	
    	// Normalize the extension to lower case
    	if (extension != null) {
    		extension = extension.toLowerCase();	
    	}
    	for(int i=0; i<files.length; i++) {
    		File file = files[i];
    		// Directories are never included in the result. They are only traversed when deep is
    		// true.
    		if(file.isDirectory()) {
    			if (deep) {
    				result.addAll(getFiles(file, extension, true));
    			}
    		} else {
    			if (extension != null) {
    				if (file.getName().toLowerCase().endsWith(extension)) {
    					result.add(file);	
    				}
    			} else {
        			result.add(file);	
    			}
    		}
    	}
    	
    	return result;    	
    }

    /**
     * Returns the deep list of files in the specified directory.
     * 
     * @param directory directory to traverse
     * @param extension file extension to filter for
     * @return a <code>List</code> of files in the specified directory
     */
    public static List getDeepFiles(File directory, String extension) {
    	return getFiles(directory, extension, true);
    }

    /**
     * Returns the list of directories in the specified directory.
     * 
     * @param directory directory to traverse
     * @param deep whether to search recursively
     * @return a <code>List</code> of directories in the specified directory
     */
    public static List getDirectories(File directory, boolean deep) {
    	List result = new ArrayList();
    	File[] files = directory.listFiles();
    	if(files == null) {
    		return result;
    	}
    	
    	for(int i=0; i<files.length; i++) {
    		File file = files[i];
    		// Each directory is added before its own subdirectories, giving a pre-order list.
    		if(file.isDirectory()) {
    			result.add(file);
    			if (deep) {
    				result.addAll(getDirectories(file, true));
    			}
    		}
    	}
    	return result;
    }
    /**
     * Returns true if the specified directory has files matching the specified extension,
     * false otherwise.
     * 
     * @param directory the directory to traverse
     * @param extension the files extensions to search for
     * @return true if the specified directory has files matching the given extension
     */
    public static boolean hasFiles(File directory, String extension) {
    	// Not recursive. Subdirectory names are matched too, and with a null extension any entry,
    	// including a directory, counts.
    	String [] files = directory.list();
    	if(files == null) {
    		return false;
    	}

        if (extension == null) {
            return files.length != 0;
        }        
        extension = extension.toLowerCase();

    	for(int i=0; i<files.length; i++) {
    		if(files[i].toLowerCase().endsWith(extension)) {
                return true;
    		} 
    	}
    	return false;
    }
    
    /**
     * Both files are compared through their file URLs. If either cannot be converted, the result
     * is false.
     */
    public static boolean isParentFile(File parent, File child) {
        URL parentUrl, childUrl;
        try {
            parentUrl = parent.toURL();
            childUrl = child.toURL();
        } catch (MalformedURLException e) {
            return false;
        }       
        return UrlUtil.isParentUrl(parentUrl, childUrl);        
    }

    /**
     * Counts every entry at all depths, directories included. A folder holding one file and one
     * subfolder that contains two files gives 4. A missing path or a non-directory gives 0.
     */
    public static int getCountFiles( File folder )
    {
     if (! (folder.exists() && folder.isDirectory() ) )
      return 0;
     File[] files = folder.listFiles();
     int count = files.length;
     for (int i=0; i<files.length; i++)
     {
       if (files[i].isDirectory())
        count += getCountFiles(files[i]);
     }
     return count;
    }
    
    /**
     * If <i>parent</i> is equal or above <i>file</i> in hierarchy, this method returns
     * a relative path between parent and file; otherwise, it returns the full path.
     */
    public static String getRelative(File parent, File file) {
        // The relative form is built from file URLs by UrlUtil.makeRelative. Any other case, or a
        // conversion failure, falls back to file.toString().
        if (!isParentFile(parent, file)) {
            return file.toString();
        }
            
        try {
            URL parentUrl = parent.toURL();
            URL childUrl = file.toURL();
            return UrlUtil.makeRelative(parentUrl, childUrl).toString();            
        } catch (MalformedURLException e) {
            return file.toString();
        }
    }
    
}
