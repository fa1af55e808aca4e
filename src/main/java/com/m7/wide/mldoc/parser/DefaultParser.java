/*
 * Drives a parse by pulling tokens from a Scanner built over the text and forwarding each one as
 * an event to the ParserEventHandler set beforehand. parse creates the scanner and calls
 * startDocument, then loops over the tokens. Runs of text tokens, with single spaces between them,
 * are merged into one pending text token; it is flushed before the next other token or at end of
 * input. Every other token is dispatched through callHandler, and tags go on to consumeTag. At end
 * of input the handler's endDocument decides whether parsing stops or goes on.
 */
package com.m7.wide.mldoc.parser;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.elemkit.ExternalLanguageElem;

public class DefaultParser implements Parser
{
    //* Construction
    public DefaultParser()
    {
    }
    /**
     Changes the attribute mEventHandler
     @param peh  New value of the attribute mEventHandler
     */
    public void setEventHandler(ParserEventHandler peh)
    {
        mEventHandler = peh;
    }

    /**
     Refer to mEventHandler
     @return  Value of the attribute mEventHandler
     */
    public ParserEventHandler getEventHandler()
    {
        return mEventHandler;
    }

    /**
     * @see Parser#parse
     */
    public void parse(String text, boolean isFragment)
    {
        Token lastTok = null;

        // setEventHandler must have been called first, since the handler is used at once. Each
        // call builds a new scanner, so include and getSourceCode work on the latest parse.
        mScanner = new Scanner(text, mEventHandler.getDocument());
        mIsFragment = isFragment;
        mEventHandler.setSourceCode(text);
        mEventHandler.startDocument();
        Token tok = mScanner.peekNextToken();
        // Empty input still gets endDocument; a false answer peeks again and continues with
        // whatever the scanner now yields.
        if (tok.type == Scanner.EOF)
        {
            if (mEventHandler.endDocument())
            {
                return;
            }
            tok = mScanner.peekNextToken();
        }
        for (; tok.type != Scanner.EOF; tok = mScanner.peekNextToken())
        {
            // A single-space WS token right after text is folded into that text rather than
            // reported as ignorable. "a b" gives one text token, while "a  b" gives text "a",
            // ignorable spaces "  " and text "b".
            if (tok.type != Scanner.CDATA &&
                    !(lastTok != null && lastTok.type == Scanner.CDATA &&
                    tok.type == Scanner.WS && tok.value.equals(" ")))
            {
                // Pending merged text is reported before the token that ends it, so events stay in
                // document order.
                if (lastTok != null && lastTok.type == Scanner.CDATA && tok.type != Scanner.CDATA)
                {
                    callHandler(lastTok);
                }
                lastTok = (Token) tok.clone();
                // The token is consumed before its handler runs, so skipToEndTag in consumeTag
                // starts scanning just after the start tag.
                mScanner.getNextToken();
                callHandler(tok);
            }
            else
            {
                if (lastTok == null)
                {
                    lastTok = (Token) tok.clone();
                }
                else
                {
                    if (lastTok.type != Scanner.CDATA)
                    {
                        lastTok = (Token) tok.clone();
                        lastTok.type = Scanner.CDATA;
                    }
                    else
                    {
                        // Extends the pending text token to cover this one; its start stays that
                        // of the first merged token.
                        lastTok.end = (Scanner.PosInfo) tok.end.clone();
                        lastTok.value += tok.value;
                    }
                }
                mScanner.getNextToken();
            }
            tok = mScanner.peekNextToken();
            if (tok.type == Scanner.EOF)
            {
                // Pending text must be flushed before endDocument, or the last run of text would
                // never be reported.
                if (lastTok != null && lastTok.type == Scanner.CDATA && tok.type != Scanner.CDATA)
                {
                    callHandler(lastTok);
                    lastTok = null;
                }
                if (mEventHandler.endDocument())
                {
                    return;
                }
                tok = mScanner.peekNextToken();
            }
        }
    }

    /**
     * @see Parser#include
     */
    public int include(String text)
    {
        return mScanner.include(text);
    }

    /**
     * @see Parser#getSourceCode
     */
    public String getSourceCode()
    {
        return mScanner.getText();
    }

    /**
     * @see Parser#isParsingFragment
     */
    public boolean isParsingFragment()
    {
        return mIsFragment;
    }

    //* Private methods
    private void consumeTag(Token tok)
    {
        ScannerTagInfo info = Scanner.scanTag(tok, mEventHandler.getDocument());
        if (info == null)
        {
            // This is a bad token, generate text
            mEventHandler.handleText(tok.getStartOffset(), tok.getTextLength());
        }
        else
        {
            int tagType = info.getTagType();

            if (tagType == ScannerTagInfo.END_TAG)
            {
                mEventHandler.handleEndTag(info.getPrefix(), info.getName(), tok.getStartOffset(),
                        tok.getTextLength());
            }
            else if (tagType == ScannerTagInfo.START_TAG)
            {
                // Attributes whose names start with '<' or with a non-identifier character are
                // left out before the element is created.
                DocumentElement elem = mEventHandler.handleTag(info.getPrefix(), info.getName(), info
                        .getAttributesFiltered(getEventHandler().getDocument()), tok.getStartOffset(), tok
                        .getTextLength(), info.getIsEmpty());

                // The content of an external-language element is kept as a single comment element
                if (elem instanceof ExternalLanguageElem)
                {
                    // A null result means no end-tag event is sent here. Empty content creates no
                    // comment element.
                    Token contentToken = mScanner.skipToEndTag(info.getName());
                    if (contentToken != null)
                    {
                        if (contentToken.value.length() > 0)
                        {
                            DocumentElement docEle = mEventHandler.handleComment(contentToken.getStartOffset(),
                                    contentToken.getTextLength());
                            ((ExternalLanguageElem) elem).setContentElement(docEle);
                        }
                        // The matching end tag is taken as the next token and consumed here, so
                        // the main loop does not report it a second time.
                        Token endTagTok = mScanner.getNextToken();
                        mEventHandler.handleEndTag(info.getPrefix(), info.getName(), endTagTok.getStartOffset(),
                                endTagTok.getTextLength());
                    }
                }
            }
            else
            {
                // Processing instructions, comment tags and any other tag type all become comment
                // elements.
                assert tagType != ScannerTagInfo.LANGUAGE_SCRIPT;
                mEventHandler.handleComment(tok.getStartOffset(), tok.getTextLength());
            }
        }
    }

    /**
     * Dispatches one token by its type. Tags need further scanning; every other type maps straight
     * to an offset and length in the source.
     */
    private void callHandler(Token token)
    {
        if (token.type == Scanner.COMMENT)
        {
            mEventHandler.handleComment(token.getStartOffset(), token.getTextLength());
        }
        else if (token.type == Scanner.ENTITY)
        {
            mEventHandler.handleEntity(token.getStartOffset(), token.getTextLength());
        }
        else if (token.type == Scanner.WS)
        {
            mEventHandler.handleIgnorableSpaces(token.getStartOffset(), token.getTextLength());
        }
        else if (token.type == Scanner.TAG)
        {
            consumeTag(token);
        }
        else if (token.type == Scanner.CDATA)
        {
            // Don't generate empty CDATA node
            if (token.value.length() > 0)
                mEventHandler.handleText(token.getStartOffset(), token.getTextLength());
        }
        else if (token.type == Scanner.LANGUAGE_SCRIPT)
        {
            mEventHandler.handleScript(token.getStartOffset(), token.getTextLength(), token.handler);
        }
        else
        {
            // Unknown token type
            assert (false);
        }
    }

    //* Private instance data
    private ParserEventHandler mEventHandler;
    /**
     * include and getSourceCode dereference this, so they need parse to have been called first.
     */
    private Scanner mScanner;
    /**
     * Set by parse and read back only by isParsingFragment.
     */
    private boolean mIsFragment;

}
