package com.m7.wide.mldoc.assist;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.parser.SourceReader;

/**
 * Base class for content assistants.
 */
public abstract class ContentAssistant {

    Document mDocument;
    SourceReader mReader;
    /**
     * Relative to the partition start. Adding mPartitionOffset gives the document offset: a
     * partition at 120 with completion offset 5 means document offset 125.
     */
    int mCompletionOffset;
    /** 
     * Offset where current partition starts. Used if we want to "translate"
     * offset relative  to current partition to offset relative to whole document.
     */
    int mPartitionOffset;
    String mPartitionType;
    private AssistContextInfo mContextInfo;	// see AssistContextInfo class for details
    
    /**
     * Initialize 
     * 
     * @param partitionReader SourceReader for scanning the partition text.
     * @param partitionOffset Offset where the current partition starts.
     * @param partitionType Type of partition
     * @param doc Document per se.
     * @param completionOffSetInPartition Completion offset inside the partition
     * @param aci Assist context info, may be null.
     */
    public void initialize(SourceReader partitionReader, int partitionOffset, String partitionType, 
            Document doc, int completionOffSetInPartition, AssistContextInfo aci) {
        // Only stores the references. aci may be null, so getContextInfo() can return null and
        // callers must check it.
        mReader = partitionReader;
        mDocument = doc;
        mCompletionOffset = completionOffSetInPartition;
        mPartitionOffset = partitionOffset;
        mPartitionType = partitionType;
        mContextInfo = aci;
    }
    
    /**
     * Get the proposals appropriate for the current position, as defined
     * by the application of the ContentAssistant.initialize() method. If nothing is
     * appropriate, then null is returned.
     */
    public abstract ContentAssistantProposal[] getProposals();
    
    /**
     * Partition-relative; see mCompletionOffset.
     */
    public int getCompletionOffset() {
        return mCompletionOffset;
    }
    
    public Document getDocument() {
        return mDocument;
    }
    
    public int getPartitionOffset() {
        return mPartitionOffset;
    }
    
    public String getPartitionType() {
        return mPartitionType;
    }
    
    public AssistContextInfo getContextInfo() {
        return mContextInfo;
    }
    
    protected SourceReader getReader() {
        return mReader;
    }
}
