package com.m7.wide.mldoc.assist;

import java.net.URL;

/**
 * A general class for content assist proposals. 
 * <p>
 * Usage of this class is for passing around proposal info and making modifications on it.
 */
public class ContentAssistantProposal {

    /** What's eventually gonna replace the user-typed prefix */
    private String mReplacementString;
    /**
     * Both stay 0 unless the full constructor or the setters assign them.
     */
    private int mReplacementOffset;
    private int mReplacementLength;
    
    /** 
     * This is where the client should put the cursor; -1 if not set.
     */
    private int mCursorPosition;
    
    /** Display image for visual representation of this proposal */
    private URL mImageUrl;
    private String mDisplayString;
    private String mProposalInfo;
    
    /**
     * Is this proposal supposed to bring up another content assistant
     */
    private boolean mFollowUpProposal;
    
    public ContentAssistantProposal(String replacementString) {
        mReplacementString = replacementString;
        // -1 marks the cursor position as not set. The display string stays null, so
        // getDisplayString() falls back to the replacement string.
        mCursorPosition = -1;
    }
    
    public ContentAssistantProposal(String replacementStr, String displayStr, URL imageUrl, 
            String proposalDesc, int cursorPos) {
        mReplacementString = replacementStr;
        mDisplayString = displayStr;
        mImageUrl = imageUrl;
        mProposalInfo = proposalDesc;
        // The replacement offset and length keep their default of 0, and this is not a follow-up
        // proposal.
        mCursorPosition = cursorPos;
    }
    
    public ContentAssistantProposal(String replacementString, int replacementOffset,
			int replacementLength, int cursorPosition, URL imageUrl,
			String displayString, String proposalInfo, boolean followUpPropasal) {
		mReplacementString = replacementString;
		mReplacementOffset = replacementOffset;
		mReplacementLength = replacementLength;
		mCursorPosition = cursorPosition;
		mImageUrl = imageUrl;
		mDisplayString = displayString;
		mProposalInfo = proposalInfo;
        mFollowUpProposal = followUpPropasal;
	}
    
    /**
     * Replacement string of a proposal is the string with which to completely
     * replace the partially typed prefix.
     * 
     * @return Replacement string of a proposal.
     */
    public String getReplacementString() {
        return mReplacementString;
    }
    
    public void setReplacementString(String s) {
        mReplacementString = s;
    }

    public String getDisplayString() {
        // Without a display string the replacement string is shown. That is null only if both are
        // null.
        if (mDisplayString != null) {
            return mDisplayString;
        }
        return getReplacementString();
    }
    
    public void setDisplayString(String s) {
        mDisplayString = s;
    }
    
    public int getCursorPosition() {
        return mCursorPosition;
    }
    
    public void setCursorPosition(int i) {
        // -1 is the "not set" value used by the single-argument constructor.
        mCursorPosition = i;
    }
    
    public boolean isFollowUpProposal() {
        return mFollowUpProposal;
    }

    public URL getImageUrl() { return mImageUrl; }
    public void setImageUrl(URL url) { mImageUrl = url; }
    
    public String getProposalInfo() { return mProposalInfo; }
    
    public int getReplacementLength() {
        return mReplacementLength;
    }

    public void setReplacementLength(int i) {
        mReplacementLength = i;
    }

    public int getReplacementOffset() {
        return mReplacementOffset;
    }

    public void setReplacementOffset(int i) {
        mReplacementOffset = i;
    }
}
