package com.m7.wide.jstudio.appexplorer.swing;

import com.m7.wide.project.artifact.ArtifactItem;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * Tree node wrapping an ArtifactItem; the no-argument form carries no item.
 */
public class AppExplorerSwingTreeNode extends DefaultMutableTreeNode
{
         
    /** wrapped ArtifactItem **/
    private ArtifactItem mArtifactItem;
    /** true while the child nodes still have to be created **/
    private boolean mComputeChildren;
    
    
    
    /**
     * @param artifactItem
     */
    public AppExplorerSwingTreeNode(ArtifactItem artifactItem)
    {
        mArtifactItem = artifactItem;
    }
    


    public AppExplorerSwingTreeNode()
    {
        super();
    }
    
    
    
    /* (non-Javadoc)
     * @see javax.swing.tree.TreeNode#toString()
     */
    public String toString()
    {
        // Nodes built with the no-argument constructor have no item and cannot be turned into text
        // here.
        return mArtifactItem.getName();
    }
 
    
    
    /**
     * @return
     */
    protected boolean isComputeChildren()
    {
        return mComputeChildren;
    }
    
    /**
     * @param setIt
     */
    protected void setComputeChildren(boolean setIt)
    {
        mComputeChildren = setIt;
    }

    /**
     * @return artifacItem
     */
    protected ArtifactItem getArtifactItem()
    {
        return mArtifactItem;
    }
    
    
    
    /* (non-Javadoc)
     * @see javax.swing.tree.MutableTreeNode#add(javax.swing.tree.MutableTreeNode)
     * inserts the child sorted by type and name
     */
    public void add(MutableTreeNode newChild)
    {
        assert(newChild.getParent() != this);
        AppExplorerSwingTreeNode node = (AppExplorerSwingTreeNode)newChild;
        int index = getAlphabetical(node.mArtifactItem.getTypeID(),node.mArtifactItem.getName());
        // The sorted position is computed against the current children before inserting.
        insert(newChild, index);
    }


    /**
     * Returns the insert position for a child ordered by type id, then by name (ignoring case).
     * @param type
     * @param name
     */
    private int getAlphabetical(String type, String name)
    {        
        AppExplorerSwingTreeNode n;
        String atypeId, aname;
        int count = getChildCount();
        int i;
        
        for(i = 0; i < count; i++)
        {
            n = (AppExplorerSwingTreeNode)getChildAt(i);
            atypeId = n.mArtifactItem.getTypeID(); 
            aname = n.mArtifactItem.getName();
            
            if(atypeId.compareToIgnoreCase(type) == 0)
            {
                if(aname.compareToIgnoreCase(name) >= 0)
                {
                    return i;
                }
            }
            else if(atypeId.compareToIgnoreCase(type)  > 0)
            { 
                return i;
            }           
        }        
        return getChildCount();
    }
}
