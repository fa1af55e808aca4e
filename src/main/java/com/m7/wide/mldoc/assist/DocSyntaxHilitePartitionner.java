/*
 * Splits a document into syntax-highlighting partitions, one per call. A caller builds it over a
 * document and reader, then calls getNextPartitionType until it returns null, reading
 * getTokenOffset and getTokenLength after each call for the span the returned type covers. Runs of
 * CDATA and whitespace join into one text partition. A style or script start element, once its end
 * tag is found, takes in everything through that end tag. Tags that a scripting handler reports as
 * tags are typed as tags.
 */
package com.m7.wide.mldoc.assist;

import com.m7.wide.LogMgr;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.parser.Scanner;
import com.m7.wide.mldoc.parser.ScannerTagInfo;
import com.m7.wide.mldoc.parser.SourceReader;
import com.m7.wide.mldoc.parser.Token;

/**
 * Partitionnes a document into partitions usable for syntax hilighting:
 * text, tags, entities, language scripts, style and script sections.
 */
public class DocSyntaxHilitePartitionner
{
	/**
	 * Offset and length describe the partition last returned; each call to getNextPartitionType
	 * overwrites both.
	 */
	Document mDocument;

	SourceReader mSourceReader;

	Scanner mScanner;

	int mCurrentTokenOffset;

	int mCurrentTokenLength;

	public static final String TAG_PARTITION = "mle-tag";

	public static final String SERVERCOMMENT_PARTITION = "mle-script-comment";

	public static final String ENTITY_PARTITION = "mle-entity";

	public static final String CSS_PARTITION = "mle-style";

	public static final String JAVASCRIPT_PARTITION = "mle-javascript";

	public static final String DEFAULT_CONTENT_TYPE = "mle-text";

	public static final String LANGUAGE_SCRIPT_PARTITION = "mle-language-script";

	public DocSyntaxHilitePartitionner(Document doc, SourceReader reader)
	{
		mDocument = doc;
		mSourceReader = reader;
		mScanner = new Scanner(reader, doc);
		mCurrentTokenLength = 0;
		mCurrentTokenOffset = 0;
	}

	/**
	 * Returns null at end of input; otherwise the partition type, with offset and length set for
	 * that span.
	 */
	public String getNextPartitionType()
	{
		Token token = mScanner.getNextToken();

		if (token.type == Scanner.EOF)
			return null;
		// Partitions must be contiguous: each new token starts exactly where the previous
		// partition ended, which is why merged runs and whole style or script spans add their
		// lengths.
		assert mCurrentTokenOffset + mCurrentTokenLength == token
				.getStartOffset();
		mCurrentTokenOffset = token.getStartOffset();
		mCurrentTokenLength = token.getTextLength();
		String tokenType;
		if (isText(token))
		{
			// merge consecutive text tokens into a single partition
			while (isText(mScanner.peekNextToken()))
			{
				mCurrentTokenLength += mScanner.getNextToken().getTextLength();
			}
			tokenType = DEFAULT_CONTENT_TYPE;
		}
		else if (token.type == Scanner.TAG || token.type == Scanner.LANGUAGE_SCRIPT)
		{
			// Starting type, kept when the tag scan below changes nothing or throws.
			tokenType = token.type == Scanner.TAG?TAG_PARTITION: LANGUAGE_SCRIPT_PARTITION;
			try
			{
				String text = token.value;
				ScannerTagInfo tInfo = Scanner.scanTag(text, mDocument);
				boolean isScriptTag = false;

				// tag type 7: script-handled tag
				if (tInfo.getTagType() == ScannerTagInfo.LANGUAGE_SCRIPT)
				{
					// The handler decides whether the script text forms a tag; a null ScanInfo or
					// a non-tag result leaves the starting type.
					ScanInfo hInfo = tInfo.getScriptHandler().getScanInfo(text);
					isScriptTag = hInfo != null && hInfo.isTag();
				}

				if (isScriptTag)
					tokenType = TAG_PARTITION;
				// tag type 0: plain markup element
				if ((tInfo.getTagType() == ScannerTagInfo.START_TAG)
						&& (tInfo.getPrefix() == null)
						&& "style".equalsIgnoreCase(tInfo.getName()))
				{
					Token e = mScanner.skipToEndTag(tInfo.getName());
					if (e != null)
					{
						e = mScanner.getNextToken(); // skip over the end tag
						// The span runs from the start tag through the end tag: a start tag at 10
						// and an end tag at 40 that is 8 long give 40 + 8 - 10 = 38.
						mCurrentTokenLength = e.getStartOffset()
								+ e.getTextLength() - mCurrentTokenOffset;
						tokenType = CSS_PARTITION;
					}
				}
				else if ((tInfo.getTagType() == ScannerTagInfo.START_TAG)
						&& (tInfo.getPrefix() == null)
						&& "script".equalsIgnoreCase(tInfo.getName()))
				{
					Token e = mScanner.skipToEndTag(tInfo.getName());
					if (e != null)
					{
						e = mScanner.getNextToken(); // skip over the end tag
						mCurrentTokenLength = e.getStartOffset()
								+ e.getTextLength() - mCurrentTokenOffset;
						tokenType = JAVASCRIPT_PARTITION;
					}
				}

			}
			catch (Throwable t)
			{
				// A failure while scanning the tag is logged and the type chosen earlier is still
				// returned, so partitioning goes on.
				LogMgr.getUnhandledExceptionLogger().error(t);
			}
		}
		else if (token.type == Scanner.ENTITY)
		{
			tokenType = ENTITY_PARTITION;
		}
		else if (token.type == Scanner.COMMENT)
		{
			// comments are hilited as tags
			tokenType = TAG_PARTITION;
		}
		else
		{
			// No other token type is expected; with assertions disabled this returns null, the
			// same value as end of input.
			assert false;
			tokenType = null;
		}
		return tokenType;
	}

	/**
	 * CDATA and whitespace both count as text, so they merge into one partition.
	 */
	private boolean isText(Token token)
	{
		return token.type == Scanner.CDATA || token.type == Scanner.WS;
	}

	public int getTokenOffset()
	{
		return mCurrentTokenOffset;
	}

	public int getTokenLength()
	{
		return mCurrentTokenLength;
	}

	/**
	 * The list of supported content types
	 */
	public static final String[] sLegalContentTypes = {
			SERVERCOMMENT_PARTITION, CSS_PARTITION, JAVASCRIPT_PARTITION,
			TAG_PARTITION, ENTITY_PARTITION, LANGUAGE_SCRIPT_PARTITION, DEFAULT_CONTENT_TYPE};
}
