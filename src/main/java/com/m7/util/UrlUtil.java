package com.m7.util;

import com.m7.wide.LogMgr;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

/**
 * URL helper functions.
 * <p>
 * <em>Note:</em> query strings are handled as follows:
 * <pre>
 * if (uri+query string) is resolved against a base URL specified without the query
 * string, then append the query string (except for file URLs)
 * </pre>
 */
public class UrlUtil {
	/**
	 * The reader decodes with the platform default charset, and the caller must close it to
	 * release the connection stream.
	 */
	public static Reader getUrlTextContentReader(URL url) throws IOException {
		URLConnection con = url.openConnection();
		
		// jar entries must NOT be cached
		if (isJarUrl(url)) {
		    con.setUseCaches(false);
		}
		
		InputStream stream = con.getInputStream();
		
		// BufferedReader allows reading by line
		return new BufferedReader(new InputStreamReader(stream));
	}

	/**
	 * Resolves the given uri w.r.t. the given ref url.  The uri can be
	 * a relative uri.  A NULL is returned if the resolution fails.
	 * E.g. if the uri is a UNC that is invalid, null is returned.
	 */
	public static URL resolveUri(URL refUrl, String uriStr) {
		URL u;
		if (uriStr == null) {
			return null;
		}
		// Trimming comes first so that " ./ " also takes the "./" shortcut below.
		uriStr = uriStr.trim();
		if (uriStr.equals("./")) {
			try {
				// "./" yields a new URL equal to refUrl. The resolution logic is not applied.
				return new URL(refUrl.toString());
			} catch (MalformedURLException e) {
				LogMgr.getUnhandledExceptionLogger().error("unable to resolve URI for url:" + refUrl, e);
				return null;
			}
		}

		// turn '|' drive separators into ':' and encode spaces
		uriStr = uriStr.replace('|', ':');
		// java.net.URI rejects raw spaces with URISyntaxException, so they are encoded before any
		// URI is built.
		uriStr = StringUtil.strReplaceAll(uriStr, " ", "%20");

		try {
		    // if ref URL is specified, then use URI.resolve() to handle
		    // references with query parameter
			if (refUrl == null) {
				// Without a reference URL only absolute URIs can succeed. A relative one returns
				// null.
				URI uri = new URI(uriStr);
				if (!uri.isAbsolute()) {
					return null;
				}
				u = uri.toURL();
			}
			else {
				// URL.toString() can hold raw spaces, so the reference gets the same %20 encoding
				// as uriStr.
				URI refUri = new URI(StringUtil.strReplaceAll(refUrl.toString(), " ", "%20"));
				// split off the query string
				String[] parts = uriStr.split("\\?");
				boolean isFile = isFileUrl(refUrl);
				if (parts != null && parts.length == 2 ) {
					URI resolved = null;
				    if (parts[0].length() == 0) {
				        // A bare "?x=1" gives an empty first part, so the path is the reference
				        // URI itself.
				        resolved = new URI(refUri.toString());
				    } else {
				        resolved = refUri.resolve(parts[0]);
				    }
                    String tempStr = resolved.toString();
                    if (isFile) {
                        // For file URLs %20 goes back to a space because getUrlFile builds a File
                        // from getFile() without decoding.
                        tempStr = StringUtil.strReplaceAll(tempStr, "%20", " ");
                    }
					// File URLs drop the query: ref file:/d/a.html with "b.html?x=1" gives
					// file:/d/b.html. Other protocols get "?x=1" appended.
					return new URL(tempStr + (isFile? "" : ("?" + parts[1])));
				}
				u = refUri.resolve(uriStr).toURL();
				if (u != null && isFile) {
                    String tempStr = u.toString();
                    // Change %20 to space
                    tempStr = StringUtil.strReplaceAll(u.toString(), "%20", " ");
				    u = new URL(tempStr);
				}
			}
			return u;
		} catch (Exception ex) {
		    LogMgr.getUnhandledExceptionLogger().debug("unable to resolve URI for uri:" + uriStr, ex);
			return null;
		}

	}
	
	/**
	 * Returns the given url as relative to the given "parentUrl"
	 * The "url" must reside under the "parentUrl".  Else an assumption will
	 * be made about the url being relative to the parentBase, in which case
	 * a different result will be returned.<p>
	 * E.g. if parentBase = "d:/x/y/z/eggs.html"
	 * and url = "d:/x/y/cheese.html"
	 * the the result is "../../cheese.html".<p>
	 */
	public static String makeRelative(URL parentUrl, URL childUrl) {
		if (childUrl == null) {
			return null;
		}
		// getFile() includes any query string, so a query takes part in the relative path.
		// parentUrl must not be null.
		String childFile = childUrl.getFile();
		String parentFile = parentUrl.getFile();
		return getRelativePath(parentFile, childFile);
	}
	
	public static boolean isParentUrl(URL parentUrl, URL childUrl) {
	    try {
            String tmp = StringUtil.strReplaceAll(parentUrl.toString(), " ", "%20");
            URI parentUri = new URI(tmp);
            tmp = StringUtil.strReplaceAll(childUrl.toString(), " ", "%20");
            URI childUri = new URI(tmp);
            // relativize returns the child unchanged, so still absolute, when the parent is not a
            // path prefix of it.
            URI relative = parentUri.relativize(childUri);
            if (!relative.isAbsolute()) {
	            return true;
	        }
	        // If relativize fails, the URLs still match when protocol, host and path are equal,
	        // even when port or query differ.
	        if (!ObjectUtil.equalObjects(parentUrl.getProtocol(), childUrl.getProtocol()) ||
	            !ObjectUtil.equalObjects(parentUrl.getHost(), childUrl.getHost()) ||
	            !ObjectUtil.equalObjects(parentUrl.getPath(), childUrl.getPath())) {
	            return false;
	        }
	        return true;
        } catch (URISyntaxException ex) {
            return false;
        }
	}

	public static String getUrlFileName(URL url) {
		if (url == null) {
			return null;
		}
		String path = url.getPath();
		if (path.length() == 0) {
			return null;
		}
		// A trailing slash is dropped first, so "/a/b/" gives "b". A path of "/" gives "".
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		int slashIndex = path.lastIndexOf('/');
		if (slashIndex < 0) {
			return path;
		}
		return path.substring(slashIndex + 1);

	}
	
	public static boolean isFileUrl(URL url) {
	    return url != null && FILE_PROTOCOL.equals(url.getProtocol());
	}
	
	public static boolean isJarUrl(URL url) {
	    return url != null && JAR_PROTOCOL.equals(url.getProtocol());
	}

	public static boolean isHttpUrl(URL url) {
		if (url == null) {
			return false;
		}
		String protocol = url.getProtocol();
		return HTTP_PROTOCOL.equals(protocol) || HTTPS_PROTOCOL.equals(protocol);
	}

	public static File getUrlFile(URL url) {
	    if (!isFileUrl(url)) {
	        return null;
	    }
	    return new File(url.getFile());
	}
	
	public static URL getJarFileUrl(URL url) {
        if (!isJarUrl(url)) {
            return null;
        }
        String file = url.getFile();
        // The file part of jar:file:/x/a.jar!/p/e.xml is "file:/x/a.jar!/p/e.xml". Text before the
        // first '!' is the jar file URL and text after it is the entry.
        int index = file.indexOf('!');
        if (index < 0) {
            return null;
        }
        String jarFileUrlStr = file.substring(0, index);
        try {
            return new URL(jarFileUrlStr);
        }
        catch (MalformedURLException e) {
            return null;
        }
	}
	
	public static String getJarEntryFromJarUrl(URL url) {
        if (!isJarUrl(url)) {
            return null;
        }
        String file = url.getFile();
        int index = file.indexOf('!');
        if (index < 0) {
            return null;
        }
        String s = file.substring(index+1);
        // Entries come back without a leading slash, the same form getJarEntryUrl accepts.
        if (s.startsWith("/")) {
            s = s.substring(1);
        }
        return s;
	}
	
	public static URL getJarEntryUrl(File jarFile, String entryName) {
	    try {
            /*
             *  This method creates a URL as follows:
             *  
             *  jar:<url to jar file>!/<entry>
             *  
             *  <url to jar file> includes the file protocol prefix.
             */
	        if (entryName.startsWith("/")) {
	            // "!/" is already part of the format, so a leading slash would produce "!//".
	            entryName = entryName.substring(1);
	        }
            String urlstr = "jar:"+FileUtil.getFileUrl(jarFile)+"!/"+entryName;
            return new URL(urlstr);
        }
        catch (MalformedURLException e) {
            return null;
        }
	}
	
    /**
     * Returns true if the given url has a trailing slash.
     */
	public static boolean hasTrailingSlash(URL url) {
		String path = url.toString();
		if (path == null || path.length() == 0) {
			return false;
		}
		int index = path.length() - 1;
		return path.charAt(index) == '/';
	}

    /**
     * Take out trailing slash from a file URL, if any.
     * Other URLs are returned unchanged.
     */
    public static URL ensureNoTrailngSlash(URL url) {
        if (!isFileUrl(url)) {
            return url;
        }
        String path = removeTrailingSlash(url.toString());
        try {
            return new URL(path);
        }
        catch (MalformedURLException e) {
            LogMgr.getUnhandledExceptionLogger().error("ensureTrailngSlash for url:" + url, e);
            return url;
        }
    }

    public static String removeTrailingSlash(String path) {
        if (path == null || path.length() == 0) {
            return path;
        }
        int index = path.length() - 1;
        if (path.charAt(index) == '/') {
            return path.substring(0, index);
        }
        return path;
    }

	/**
	 * Returns the child as relative to the given parent.  The "file"
	 * must reside under the "parentBase".  Else an assumption will
	 * be made about the file being relative to the parentBase, in which case
	 * a different result will be returned.<p>
	 * E.g. if parentBase = "d:/x/y/z/eggs.html"
	 * and file = "d:/x/y/cheese.html"
	 * the the result is "../../cheese.html".<p>
	 */
	public static String getRelativePath(String parentFile, String childFile) {
		// file may be of either slashes.  they must be normalized before a scan.
		childFile = childFile.replace(File.separatorChar, '/');
		parentFile = parentFile.replace(File.separatorChar, '/');

		// With the trailing slashes gone, "d:/x/" and "d:/x" compare as equal.
		childFile = removeTrailingSlash(childFile);
		parentFile = removeTrailingSlash(parentFile);

		// if file and parentBase are equal - return "./"
		if (childFile.equals(parentFile)) {
		    return "./";
		}

		String commonSpec = childFile;
		int index = childFile.length();

		// Strip the child back one '/' at a time until the parent starts with the remaining
		// string at a '/' boundary of the parent. For the example, the prefix is "d:/x/y",
		// leaving parent "/z/eggs.html" and child "/cheese.html".
		while (commonSpec.length() > 0) {
			index = commonSpec.lastIndexOf('/');
			if (index < 0) {
				break;
			}
			commonSpec = childFile.substring(0, index);
			if (parentFile.startsWith(commonSpec)
					&& (parentFile.length() == commonSpec.length() || parentFile.charAt(commonSpec.length()) == '/')) {
				parentFile = parentFile.substring(commonSpec.length());
				childFile = childFile.substring(commonSpec.length());
				break;
			}
		}
		
		StringBuffer buffer = new StringBuffer(childFile);
		String separator = "..";
		// Each '/'-separated segment left in the parent, file name included, adds one "..". The
		// first is inserted without a slash because the child remainder already starts with one:
		// "/cheese.html" becomes "../cheese.html", then "../../cheese.html".
		while (parentFile.length() > 0) {
			buffer.insert(0, separator);
			index = parentFile.lastIndexOf('/');
			if (index < 0) {
				break;
			}
			parentFile = parentFile.substring(0, index);
			separator = "../";
		}
		
		String result = buffer.toString();
		// When the parent remainder is empty the child keeps its leading slash. Parent "d:/x" with
		// child "d:/x/a/b.html" yields "/a/b.html", returned as "a/b.html".
		if (result.length() > 0 && result.charAt(0) == '/') {
		    return result.substring(1);
		}
		return result;
	}
	
	public static boolean isRemote(String url) {
		return url.startsWith("http:") || url.startsWith("https:") || url.startsWith("www.");
	}
	
    public static final String FILE_PROTOCOL = "file";
    public static final String HTTP_PROTOCOL = "http";
    public static final String HTTPS_PROTOCOL = "https";
    public static final String JAR_PROTOCOL = "jar";

}
