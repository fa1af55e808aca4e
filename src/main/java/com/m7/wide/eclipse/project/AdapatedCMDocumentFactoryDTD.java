/*
 * Extends the WTP DTD content-model factory so that a URI matching a known tag library is loaded
 * from its local copy. The first instance constructed gathers the local tag library maps of every
 * metadata entry for com.m7.webapp.java into one static map, which all later instances share.
 * createCMDocument then replaces a matched URI with the text of that local URL before delegating
 * to the superclass.
 */
package com.m7.wide.eclipse.project;

import com.m7.wide.mldoc.DocumentMetaData;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.wst.dtd.core.internal.contentmodel.CMDocumentFactoryDTD;
import org.eclipse.wst.xml.core.internal.contentmodel.CMDocument;

public class AdapatedCMDocumentFactoryDTD extends CMDocumentFactoryDTD {
  
  /**
   * Shared across all instances; it is null until the first constructor call and empty when no
   * metadata exists.
   */
  static Map sTagLibsMap;
  
  //=======================================================
  // Constructor
  //=======================================================
  
  public AdapatedCMDocumentFactoryDTD() {
    super();
    if (sTagLibsMap == null) {
      buildMap();
    }
  }
  
  //=======================================================
  // Private Methods
  //=======================================================
  
  private void buildMap() {
    List metadataList = DocumentMetaData.getAllMetaData("com.m7.webapp.java");
    if ((metadataList == null) || (metadataList.size() == 0)) {
      sTagLibsMap = Collections.EMPTY_MAP;
      return;
    }
    
    sTagLibsMap = new HashMap(10);
    for (int i = 0; i < metadataList.size(); i++) {
      DocumentMetaData docMetaData = (DocumentMetaData)metadataList.get(i);
      Map libMap = docMetaData.getLocalTaglibMap();
      // Maps are merged in list order, so a URI that appears in several maps keeps the URL from
      // the last one.
      sTagLibsMap.putAll(libMap);
    }
  }
  
  @Override
  public CMDocument createCMDocument(String uri) {
    URL url = (URL)sTagLibsMap.get(uri);
    // Unknown URIs are passed to the superclass unchanged.
    String localUrl = (url == null) ? null : url.toString();
    if (localUrl != null) {
      uri = localUrl;
    }
    return super.createCMDocument(uri); 
  }
}
