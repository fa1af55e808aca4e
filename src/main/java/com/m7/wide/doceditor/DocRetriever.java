/*
 * Only the first getDocument resolves the URL. It uses the document of an editor already open on
 * the URL, otherwise it loads one with DocumentFactory, and later calls return the cached
 * document. save() does nothing until getDocument has loaded a document. It then asks the open
 * editor to save with confirm false, or overwrites the URL's file with the document's source
 * bytes.
 */
package com.m7.wide.doceditor;

import com.m7.util.UrlUtil;
import com.m7.wide.WideEnv;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.webapp.WebApp;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

/**
 * Gives the document of a URL for a change made by the program: the document of the editor open
 * on it, else a document loaded from the file. save() then saves the editor, or writes the file.
 */
public class DocRetriever {

    public DocRetriever(URL docUrl, WebApp webApp) {
        mDocUrl = docUrl;
        mWebApp = webApp;
    }

    public Document getDocument() throws DocumentException {
        if (mDocument == null) {
            mEditor = WideEnv.getEnv().getOpenedEditor(mDocUrl);
            if (mEditor != null) {
                mDocument = mEditor.getDocument();
            } else {
                mDocument = DocumentFactory.createDocument(mDocUrl, mWebApp);
            }
        }
        return mDocument;
    }

    public void save() throws IOException {
        // Nothing loaded means nothing to save.
        if (mDocument == null) {
            return;
        }
        if (mEditor != null) {
            mEditor.requestSave(false);
            return;
        }
        OutputStream out = new FileOutputStream(UrlUtil.getUrlFile(mDocUrl));
        try {
            out.write(DocumentUtil.getDocSourceBytes(mDocument));
        } finally {
            // The stream closes even when write fails.
            out.close();
        }
    }

    private URL mDocUrl;

    private WebApp mWebApp;

    private Document mDocument;

    private DocEditor mEditor;
}
