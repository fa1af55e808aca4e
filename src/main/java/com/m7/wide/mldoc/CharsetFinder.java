/*
 * Works out a document's charset from its raw bytes: a byte order mark wins, else a forward scan
 * passes each start tag to overridable hooks, else the preference default applies. With the base
 * hooks no tag ever yields a name and the scan stops at the first start tag, so only a subclass
 * finds charsets in tags. The cursor in mIndex and mRemain is moved by the skip helpers and never
 * reset, so a second findCharsetName call resumes where the first stopped.
 */
package com.m7.wide.mldoc;

import com.m7.wide.TextPreferences;
import com.m7.wide.WideEnv;

/**
 * A document-based charset finder. This finder processes a document directly
 * at the byte level. Thus, it doesn't create a Document DOM. However, it does
 * check on the Wide preference for the default charset name.
 * <p>
 * Subclasses extract the charset name from tags by overriding
 * <code>getCharsetNameFromTag()</code> and
 * <code>couldCharsetTagBeAfter()</code>.
 */
public class CharsetFinder {
  private Document mDocument;

  // The tag parser internals
  private byte[] mDocBytes;  // doc to process
  /**
   * mIndex is the next byte to examine and mRemain counts the bytes from there to the end; the
   * scan runs until mRemain reaches 0.
   */
  private int mRemain;  // count remaining bytes in doc
  private int mIndex;  // index of current pos in doc

  /**
   * Constructs a charset finder
   * @param docBytes the document to process
   * @param document the Document object that is useful in finding the charset
   * name
   */
  public CharsetFinder(byte[] docBytes, Document document) {
    mDocument = document;
    mDocBytes = docBytes;
    mRemain = mDocBytes.length;
  }

  /**
   * Gets the Document object associated with this charset finder.
   * @return the Document object associated with this charset finder.
   */
  public Document getDocument() {
    return mDocument;
  }

  /**
   * <p>
   * Finds the charset name defined in this finder's document. First, it tests 
   * the prefix bytes (if any) of the document for a byte order marker (BOM). 
   * It will return one of the following special Unicode names if a BOM is present:  
   * <ul>
   * <li><code>UTF-8</code></li>
   * <li><code>UTF-16BE</code></li>
   * <li><code>UTF-16LE</code></li>
   * </ul>
   * </p>
   * <p>
   * Failing to find a BOM in the document, it next scans the document's bytes.  The
   * form of the parsing algorithm is as follows:
   * </p>
   * <ol>
   * <li>Scan for a <code>&lt;</code> character</li>
   * <li>Skip end tags, comments and other <code>&lt;!</code> instructions.</li>
   * <li>For a start tag, ask <code>getCharsetNameFromTag()</code> for the
   * charset name. If it returns a charset name, return it from this method.</li>
   * <li>Otherwise, if <code>couldCharsetTagBeAfter()</code> returns
   * <code>false</code> for that tag, or the tag has no closing
   * <code>&gt;</code>, quit parsing and find the default charset name.</li>
   * <li>Otherwise, step back into the loop.</li>
   * </ol>
   *
   * <p>
   * If the loop steps beyond the end of the document without finding the
   * charset name, return the default charset name as found by 
   * <code>getDefaultCharsetName()</code>.
   * </p>
   *
   * @return the Unicode BOM charset name if a BOM is found; otherwise, the
   * charset name found in a tag; otherwise, this object's default charset name
   */
  public String findCharsetName() {
    String charsetName = computeCharsetNameFromPrefixBytes(mDocBytes);
    if (charsetName != null) {
      return charsetName;
    }

    while (mRemain > 0) {
      if (mDocBytes[mIndex] == '<') {
        // A '<' as the last byte ends the scan.
        if (mRemain <= 1) {
          break;
        }
        //don't include '<'
        int nextByte = mDocBytes[mIndex + 1];
        if (nextByte == '/') {
          //end tag
          skipToEndTag();
        } else if (mRemain >= 4 && nextByte == '!' &&
            mDocBytes[mIndex + 2] == '-' &&
            mDocBytes[mIndex + 3] == '-') {
          //comment tag
          skipToEndComment();
        } else if (nextByte == '!') {
          //other instructions tag
          skipToEndTag();
        } else {
          //start tag
          int tagLen = countToEndTag();
          if (tagLen < 0) {
            break;
          }
          String tagStr = new String(mDocBytes, mIndex, tagLen);
          charsetName = getCharsetNameFromTag(tagStr);
          if (charsetName != null) {
            return charsetName;
          } else {
            // A tag the hook lets pass is skipped whole; otherwise scanning stops and the default
            // is used.
            if (couldCharsetTagBeAfter(tagStr)) {
              mIndex += tagLen;
              mRemain -= tagLen;
            } else {
              break;
            }
          }
        }
      } else {
        mIndex ++;
        mRemain --;
      }
    }

    // Reached at the end of the bytes, on a trailing '<', on a start tag with no '>', or when the
    // hook ends the scan.
    return getDefaultCharsetName();
  }

  /**
   * Gets the default charset name for this finder and its associated document. 
   * <p>
   * This method returns the document charset as stored in the Wide
   * preferences. Subclasses may override this method to return their own
   * preferred default charset.
   *
   * @return the default charset name for this finder and its associated document
   */
  protected String getDefaultCharsetName() {
    TextPreferences prefs = WideEnv.getEnv().
        getPreferenceManager().getTextPreferences();
    return prefs.getDefaultCharset(getDocument());
  }

  /**
   * Gets the name of the charset specified in the given tag.  This
   * method should be implemented by subclasses to extract charset
   * information from the tag.  If the tag does not
   * contain the charset name, return <code>null</code>.
   *
   * @param tagStr the beginning of possible tag which may
   * contain the charset name
   * @return the name of the charset, if available; otherwise,
   * returns <code>null</code>
   */
  protected String getCharsetNameFromTag(String tagStr) {
    return null;
  }

  /**
   * Returns true if a tag containing a charset name could be
   * following the given tag.  This method is used by this finder to
   * determine when it should stop parsing tags.  For example, in HTML
   * the charset name is only expected in a document's head section.
   * Thus, if this method is called with a tag of "body", the finder
   * will stop looking for the charset name.
   */
  protected boolean couldCharsetTagBeAfter(String tagStr) {
    return false;
  }

  // Returns null if no BOM found; otherwise returns the BOM String.
  private String computeCharsetNameFromPrefixBytes(byte[] docBytes) {
    // Only the first two or three bytes are looked at; FE FF means big-endian UTF-16, FF FE
    // little-endian, and EF BB BF UTF-8.
    int len = docBytes.length;

    // Test for BE or LE marker.
    if (len >= 2) {
      // Masking turns signed bytes into 0 to 255 so they compare with the hex literals; unmasked,
      // byte 0xfe reads as -2.
      int first = docBytes[0] & 0xff;
      int second = docBytes[1] & 0xff;

      if (first == 0xfe && second == 0xff) {
        return "UTF-16BE";
      } else if (first == 0xff && second == 0xfe) {
        return "UTF-16LE";
      }

      // Test for UTF-8 marker.
      if (len >= 3) {
        int third = docBytes[2] & 0xff;

        if (first == 0xef && second == 0xbb && third == 0xbf) {
          return "UTF-8";
        }
      }
    }

    return null;
  }

  // Moves beyond '>', leaves mDocBytes[mIndex] after '>'
  private void skipToEndTag() {
    // The cursor starts on '<', and each pre-decrement consumes the previous byte before the next
    // is examined. For "</a>" at index 0 with 4 bytes remaining, bytes 1 to 3 are examined and the
    // method ends with mIndex 4 and mRemain 0.
    while (--mRemain > 0) {
      if (mDocBytes[++mIndex] == '>') {
        --mRemain;
        ++mIndex;
        break;
      }
    }
    // Without a '>' the count runs down to 0, which ends the scan loop.
    if (mRemain <= 0) {
      mRemain = 0;
    }
  }

  // Moves beyond "-->", leaves mDocBytes[mIndex] after '>'
  private void skipToEndComment() {
    // Skips the four comment-opening bytes the caller checked, then looks for the closing sequence
    // while three bytes remain; "<!---->" ends with mIndex 7 and mRemain 0.
    mRemain -= 4;
    mIndex += 4;
    while (mRemain >= 3) {
      if (mDocBytes[mIndex] == '-' && mDocBytes[mIndex + 1] == '-' &&
          mDocBytes[mIndex + 2] == '>') {
        mRemain -= 3;
        mIndex += 3;
        return;
      }
      --mRemain;
      ++mIndex;
    }
    // An unterminated comment consumes the rest of the document.
    if (mRemain < 3) {
      mRemain = 0;
    }
  }

  // Returns the length of the tag including both angle brackets, or -1 if
  // no '>' follows.
  private int countToEndTag() {
    // tagLen counts '<' and every byte up to and including '>', e.g. "<a>" gives 3; -1 means the
    // document ends without a '>'.
    int tagLen = 1;
    int index = mIndex;
    int remain = mRemain;
    while (--remain > 0) {
      if (mDocBytes[++index] == '>') {
        return tagLen + 1;
      }
      ++tagLen;
    }
    return -1;
  }

}
