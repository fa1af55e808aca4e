package com.m7.wide.mldoc;

/**
 * Root element of a document.
 */
public class RootElem extends DefaultElem {
////////////////////////////////////////////// Public Constructors 
   /**
    * @param document cannot be null.
    */
   public RootElem(Document document) {
      // The document is passed through to DefaultElem and must not be null.
      super(1, document);
   }
} // end of class RootElem
