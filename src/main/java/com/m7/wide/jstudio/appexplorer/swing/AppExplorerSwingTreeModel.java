/*
 * Lazy Swing tree model over project artifacts. The constructor adds one node per project under
 * the supplied root. Nodes flagged for computation get their children from the artifact controller
 * the first time Swing asks about them, whether for a child, a count, an index or leaf status. The
 * flag is then cleared, so each node's children are built once. getNode finds the node for a file
 * artifact by walking down from its project node along the controller's ancestor list, loading
 * each level on the way.
 */
package com.m7.wide.jstudio.appexplorer.swing;

import com.m7.wide.jstudio.appexplorer.ArtifactController;
import com.m7.wide.project.WebProject;
import com.m7.wide.project.artifact.ArtifactException;
import com.m7.wide.project.artifact.ArtifactItem;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.IFileArtifact;
import com.m7.wide.project.artifact.ProjectArtifact;

import javax.swing.tree.DefaultTreeModel;

public class AppExplorerSwingTreeModel extends DefaultTreeModel
{
 
    /**
     * Controller fetched once per model; it supplies the project list, the children of an
     * artifact, their defined-artifact counts and the ancestor list used by getNode.
     */
    ArtifactController mController = ArtifactController.getArtifactController();
    

    /**
     * @param root
     */
    public AppExplorerSwingTreeModel(AppExplorerSwingTreeNode root)
    {
        super(root);
        createRootNodes();
    }
    

    private void createRootNodes()
    {
        ArtifactItem projs[] = mController.getProjectArtifacts();	//gets the project artifacts
        
        int i;
        AppExplorerSwingTreeNode root;
        for(i = 0; i < projs.length; i++)
        {
            root = new AppExplorerSwingTreeNode(projs[i]);
            // Project nodes are flagged rather than filled, so their children are only fetched
            // when first shown; add inserts each one in type-then-name order rather than
            // appending.
            setNodeComputeChildren(root, true);
            ((AppExplorerSwingTreeNode)getRoot()).add(root);
        }
    }

    /**
     * Creates the child nodes of the given node on first access.
     * @param top
     */
    private void  createChilds(AppExplorerSwingTreeNode top) throws ArtifactException
    {
        ArtifactItem root = top.getArtifactItem();        
        // The flag is cleared before fetching, so if getArtifactChildren throws, the node stays
        // childless and is not retried on later queries.
        setNodeComputeChildren(top, false);
        ArtifactItem artifacts[] = mController.getArtifactChildren(root);
        
        int i;
        AppExplorerSwingTreeNode n;
        
        for(i = 0; i < artifacts.length; i++)
        {
		//creating the child nodes and marking those which have children of their own
            n = new AppExplorerSwingTreeNode(artifacts[i]); 
            // Children with no defined artifacts stay unflagged, so they report as leaves without
            // ever querying the controller.
            if(mController.getCountDefinedArtifacts(artifacts[i]) > 0)
			{
               	setNodeComputeChildren(n, true);
	        }
            
            top.add(n);	//creating the tree nodes
        }
    }



    /**
     * @param node
     * @param bVal
     */
    private void setNodeComputeChildren(AppExplorerSwingTreeNode node, boolean bVal)
    {
        if(node.isComputeChildren() == bVal) return;
        node.setComputeChildren(bVal);
        
    }

    /* (non-Javadoc)
     * @see javax.swing.tree.TreeModel#getChild(java.lang.Object, int)
     */
    public Object getChild(Object parent, int index)
    {        
        // Each of the four TreeModel queries first fills a flagged node, so whichever one Swing
        // calls first triggers the load; a load failure is only printed and the parent then
        // appears empty.
        if(((AppExplorerSwingTreeNode)parent).isComputeChildren())
        {
            try{createChilds((AppExplorerSwingTreeNode)parent);} 
            catch (ArtifactException e){e.printStackTrace();}
            
        }
 
        return super.getChild(parent, index);
    }
    

    /* (non-Javadoc)
     * @see javax.swing.tree.TreeModel#getChildCount(java.lang.Object)
     */
    public int getChildCount(Object parent)
    {
        if(((AppExplorerSwingTreeNode)parent).isComputeChildren())
        {
            try{createChilds((AppExplorerSwingTreeNode)parent);} 
            catch (ArtifactException e){e.printStackTrace();}
        }
        
        return super.getChildCount(parent);
    }
    

    /* (non-Javadoc)
     * @see javax.swing.tree.TreeModel#getIndexOfChild(java.lang.Object, java.lang.Object)
     */
    public int getIndexOfChild(Object parent, Object child)
    {
        if(((AppExplorerSwingTreeNode)parent).isComputeChildren())
        {
            try{createChilds((AppExplorerSwingTreeNode)parent);} 
            catch (ArtifactException e){e.printStackTrace();}
        }
        
        return super.getIndexOfChild(parent, child);
    }
    

    /* (non-Javadoc)
     * @see javax.swing.tree.TreeModel#isLeaf(java.lang.Object)
     */
    public boolean isLeaf(Object node)
    {
        
        // Project nodes always report as non-leaves without loading, so an expand handle shows
        // before their children are fetched.
        if(((AppExplorerSwingTreeNode)node).getArtifactItem().isProjectRootItem())
			return false;
        
        
        if(((AppExplorerSwingTreeNode)node).isComputeChildren())
        {
            try{createChilds((AppExplorerSwingTreeNode)node);} 
            catch (ArtifactException e){e.printStackTrace();}
        }
        
        return super.isLeaf(node);
    }
    
    
    protected AppExplorerSwingTreeNode getNode(IFileArtifact artifact) throws ArtifactException
    {
        if (artifact == null)
			return null;
        
        // A project's own artifact maps straight to its top-level node.
        if (artifact.getProject().getProjectArtifact().equals(artifact))
        {
        	return getRoot(artifact.getProject());
        }
        
        // Each entry must be found at or directly below the node reached so far, so the list has
        // to run from the top downward; e.g. roots [A, A/B] leads project to A to A/B, and the
        // artifact is then sought under A/B.
        IFileArtifact roots[] = mController.getRoots(artifact);
        
        int i;
        AppExplorerSwingTreeNode current;
        IFileArtifact root = null;
        root = artifact.getProject().getProjectArtifact();
        current = getRoot(artifact.getProject());        
        
        
        for(i = 0; i < roots.length;i++)
        {
            root = roots[i];            
            current = getNode(root, current);
            // A missing intermediate node trips the assertion when assertions are enabled;
            // otherwise null is returned.
            if(current == null) 
            {
                assert false;
                return null;
            }                
        }
                                
        // Null if the artifact is neither the last ancestor node nor one of its direct children.
        current = getNode(artifact, current);
                
        return current;        
    }
    
    /* ******************************************************************
     * getRoot()
     * ******************************************************************/
    AppExplorerSwingTreeNode getRoot(WebProject project)
    {
        
        // Scans only the top-level nodes, which the constructor created, and compares projects by
        // identity; null if no node wraps that project.
        AppExplorerSwingTreeNode node = (AppExplorerSwingTreeNode)getRoot();
        int count = node.getChildCount();
        int i;
        AppExplorerSwingTreeNode nodPrj;
        Object o;
        for(i = 0; i < count; i++)
        {
            nodPrj = (AppExplorerSwingTreeNode)node.getChildAt(i);
            o = nodPrj.getArtifactItem().getArtifact();
            if(o instanceof ProjectArtifact && ((ProjectArtifact)o).getProject() == project)            
            {
                return nodPrj;
            }
            
        }
        
        return null;
    }
    
    
    
    /**
     * Returns the node itself or one of its direct children wrapping the given artifact.
     * @param artifact
     * @param node
     */
    protected AppExplorerSwingTreeNode getNode(IArtifact artifact, AppExplorerSwingTreeNode node)
    {
        // Matches the node itself first, then only its direct children, using equals; nodes
        // without an artifact are skipped.
        if(node.getArtifactItem().getArtifact() != null &&
           node.getArtifactItem().getArtifact().equals(artifact))
        {
            return node;
        }
        
        int i = getChildCount(node);
        AppExplorerSwingTreeNode childNode;
        
        // The loop bound calls the model's getChildCount, which loads a flagged node's children
        // first, so node.getChildAt sees them.
        for(i = 0; i  < getChildCount(node); i++)
        {
            childNode = (AppExplorerSwingTreeNode)node.getChildAt(i); 
            if(childNode.getArtifactItem().getArtifact() != null &&
               childNode.getArtifactItem().getArtifact().equals(artifact))
        	{
                return childNode;
            }
        }
        
        
        return null;
    }

   

   
}
