package com.m7.wide.jstudio.bind;

import com.m7.swing.CheckedTree;
import com.m7.swing.DefaultLabelProvider;
import com.m7.util.SwingUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.ValueReference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

/**
 * Variables tree with check boxes. Items use the variables tree's node icons.
 */
public class CheckedVariablesTree extends CheckedTree
{
   public CheckedVariablesTree(Document templ)
   {
      this(templ, null);
   }

   public CheckedVariablesTree(Document container, 
      VariablesTreeFilter filter)
   {
      super(new VariablesTreeModel(container, filter), 
         new VariableLabelProvider());
   }
   
   /**
    * Sets the root valRef for the variables tree.  The variable node
    * itself gets no check box; its properties/sub-objects can be checked.
    */
   public void setValRef(ValueReference valRef, boolean checkLeaves)
   {
      ((VariablesTreeModel)getModel()).setRootValRef(valRef);
      
      // expand the tree
      SwingUtil.expandTreeNodes(this, 1);
      
      if (!checkLeaves)
         return;
         
      // preselect fields
      VariablesTreeNode rootNode = (VariablesTreeNode)getModel().getRoot();
      if (rootNode.getChildCount() == 0)
         return;
      
      // get the first variable
      VariablesTreeNode varNode = (VariablesTreeNode)rootNode.getChildAt(0);
      
      // The variable node itself cannot be checked. Only its direct children can.
      setNoCheckBoxNode(varNode);

      int n = varNode.getChildCount();
      
      // if the child is a date or has no display fields, then check it.
      for (int i = 0; i < n; i++)
      {
         VariablesTreeNode childNode = (VariablesTreeNode)varNode.getChildAt(i);
         ValueReference childRef = childNode.getValueReference();
         // dt stays null for invalid fields. The isValidField test below guards the dereference.
         DataType dt = isValidField(childRef)
            ? childRef.getField().getType() : null;
         
         // A child is checked if it is a valid field, not enumerable, and either a date or a type
         // with no display fields.
         if (isValidField(childRef) /* not null */ && 
            !dt.isEnumerable()) // skip enumerables
         {
            if (dt.isDate() || 
                dt.getDisplayFields().isEmpty()) // no display fields
            {
               setChecked(childNode, true);
            }
         }
      }
   }
   
   /**
    * @return the list of checked fields.  This list contains value 
    *         references whose DataField's should be non-null.
    */
   public List getFields()
   {
      List fields = new ArrayList();
      
      Iterator iter = getChecked(true).iterator();
      while (iter.hasNext())
      {
         VariablesTreeNode node = (VariablesTreeNode)iter.next();
         
         // check if field is non-null
         ValueReference ref = node.getValueReference();
         // Checked nodes without a field or field type are left out, so every returned reference
         // has a typed field.
         if (isValidField(ref))
            fields.add(ref);
      }
      
      return fields;
   }
   
   private boolean isValidField(ValueReference ref)
   {
      return (ref != null) && (ref.getField() != null) && 
         (ref.getField().getType() != null);
   }
   
   // ====== INNER CLASSES ======
   
   private static class VariableLabelProvider extends DefaultLabelProvider
   {
      public Icon getIcon(Object item)
      {
         if (item instanceof VariablesTreeNode)
         {
            VariablesTreeNode node = (VariablesTreeNode)item;
            return VariablesTree.geNodeIcon(node);
         }
         return super.getIcon(item);
      }
   }
}
