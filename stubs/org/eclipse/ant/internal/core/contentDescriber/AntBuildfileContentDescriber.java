// Stand-in for the Ant build-file content describer (org.eclipse.ant.core, not packaged by Debian).
package org.eclipse.ant.internal.core.contentDescriber;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.content.IContentDescriber;
import org.eclipse.core.runtime.content.IContentDescription;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XML file is an Ant build file when its root element is "project" and it
 * names a default target or holds a "target" element.
 */
public class AntBuildfileContentDescriber implements IContentDescriber {

	/** Thrown to stop parsing once the answer is known. */
	private static class Done extends SAXException {
		final boolean mAnt;

		Done(boolean ant) {
			super("done");
			mAnt = ant;
		}
	}

	public int describe(InputStream contents, IContentDescription description) throws IOException {
		DefaultHandler handler = new DefaultHandler() {
			private int mDepth;

			public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
				if (mDepth++ == 0) {
					if (!"project".equals(qName)) {
						throw new Done(false);
					}
					if (atts.getValue("default") != null) {
						throw new Done(true);
					}
				} else if ("target".equals(qName)) {
					throw new Done(true);
				}
			}

			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new java.io.StringReader(""));
			}
		};
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(contents), handler);
		} catch (Done d) {
			return d.mAnt ? VALID : INVALID;
		} catch (SAXException e) {
			return INDETERMINATE;
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			return INDETERMINATE;
		}
		return INVALID;
	}

	public QualifiedName[] getSupportedOptions() {
		return new QualifiedName[0];
	}
}
