/*
 * Exercises WebAppFolderMapper against real folders under a JUnit temporary folder: URIs resolved
 * to files, files turned back into URIs, relative paths between them, and mappings saved to and
 * read from a DOM element. Each test builds its own mapper from a MappingInfo array, passing the
 * array and two strings, here both "shop". The helpers url and file convert between File and file
 * URLs, so every assertion compares absolute File objects or plain strings.
 */
package com.m7.wide.webapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class WebAppFolderMapperTest
{
	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so the tests share no files.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * A web app of two folders, "/" and "/img": URIs go to the deepest mapping (also under the
	 * context root), files come back as URIs, and relative URIs follow the web app's tree.
	 */
	@Test
	public void mapsUrisAndFilesBothWays() throws Exception
	{
		File dir = mFolder.getRoot();
		File content = new File(dir, "WebContent");
		File images = new File(dir, "images");
		// Only images/x.gif is created; WebContent and a/b.jsp never exist, so the assertions on
		// them expect resolution to work from the mappings alone.
		images.mkdirs();
		new File(images, "x.gif").createNewFile();
		WebAppFolderMapper.MappingInfo[] mappings = {
			new WebAppFolderMapper.MappingInfo("shop", dir, content, "/"),
			new WebAppFolderMapper.MappingInfo("shop", dir, images, "/img") };
		WebAppFolderMapper mapper = new WebAppFolderMapper(mappings, "shop", "shop");

		assertEquals(new File(content, "a/b.jsp"), file(mapper.resolveUri("/a/b.jsp")));
		assertEquals(new File(images, "x.gif"), file(mapper.resolveUri("/img/x.gif")));
		// The leading context root "shop" is stripped, giving the same file as "/img/x.gif".
		assertEquals(new File(images, "x.gif"), file(mapper.resolveUri("/shop/img/x.gif")));
		assertEquals(new File(images, "x.gif"), file(mapper.resolveUri(url(new File(content, "a/b.jsp")), "/img/x.gif")));
		// A relative URI is taken from the base file's folder: from a/b.jsp, "c.jsp" becomes
		// a/c.jsp.
		assertEquals(new File(content, "a/c.jsp"), file(mapper.resolveUri(url(new File(content, "a/b.jsp")), "c.jsp")));

		assertEquals("/img/x.gif", mapper.makeAbsoluteUri(url(new File(images, "x.gif"))));
		assertEquals("/a/b.jsp", mapper.makeAbsoluteUri(url(new File(content, "a/b.jsp"))));
		// The file sits in the project folder but outside both mapped folders, so it has no URI.
		assertNull(mapper.makeAbsoluteUri(url(new File(dir, "src/A.java"))));
		// The base content/a (URI /a) counts as a folder: one step up reaches /, then img/x.gif
		// follows.
		assertEquals("../img/x.gif", mapper.makeRelative(url(new File(content, "a")), url(new File(images, "x.gif"))));
		// file() drops any trailing slash of the URL, so the root compares equal to the content
		// folder.
		assertEquals(content, file(mapper.getLocalRootUrl()));
	}

	/**
	 * A folder whose name begins with another folder's name is not taken for that folder.
	 */
	@Test
	public void relativeUriToAFolderNamedAsAPrefix() throws Exception
	{
		File dir = mFolder.getRoot();
		File content = new File(dir, "WebContent");
		WebAppFolderMapper mapper = new WebAppFolderMapper(new WebAppFolderMapper.MappingInfo[] {
			new WebAppFolderMapper.MappingInfo("shop", dir, content, "/") }, "shop", "shop");

		// The URIs /ab and /a/x.jsp share the text "/a" but no path segment, so the result climbs
		// out of /ab before entering /a.
		assertEquals("../a/x.jsp", mapper.makeRelative(url(new File(content, "ab")), url(new File(content, "a/x.jsp"))));
	}

	/**
	 * The mappings kept in the project file's web-app element read back equal, and writing again
	 * replaces them.
	 */
	@Test
	public void keepsMappingsInTheWebAppElement() throws Exception
	{
		Element webApp = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("web-app");
		WebAppFolderMapper.MappingInfo[] mappings = {
			new WebAppFolderMapper.MappingInfo("shop", "WebContent", "/"),
			new WebAppFolderMapper.MappingInfo("lib", "./", "/lib") };
		WebAppFolderMapper.write(mappings, webApp);
		// Writing a second time must replace the first mappings; if it added to them, the
		// read-back array would be longer and fail.
		WebAppFolderMapper.write(mappings, webApp);
		assertArrayEquals(mappings, WebAppFolderMapper.read(webApp));
	}

	private static URL url(File f) throws Exception
	{
		return f.toURI().toURL();
	}

	private static File file(URL u) throws Exception
	{
		// getAbsoluteFile matches the absolute Files built from the temporary root; new File(URI)
		// accepts only file: URIs.
		return new File(u.toURI()).getAbsoluteFile();
	}
}
