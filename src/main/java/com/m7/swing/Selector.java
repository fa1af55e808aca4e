package com.m7.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * UI component used to select values in a list of objects. The selectable objects in the selector is shown
 * in a panel and only some may be visible at the same time. To scroll the view
 * the user pushes the buttons to switch view. The selectable object is set in a model,  
 * showing a default version of a list component.
 */
public class Selector extends JPanel implements ChangeListener, ActionListener {
  /** Used to create view port that implements scrolling of components. */
  private JViewport mViewport;
  
  /** The panel containing the objects. */
  private JPanel mView;
  
  /** Button moving the view forwards. */
  private JButton mForwardButton;
  
  /** Button moving the view backwards. */
  private JButton mBackwardButton;

  /** The index of the leading component. */
  private int mLeadingIndex = 0;

  /** Model containing the objects that can be selected. */
  private SelectorModel mModel;

  /** True if the selector is selecting an item. */
  private boolean mSelectingItem = false;

  /** True if the selected item should be shown as the leading component. */
  private boolean mShowSelected = false;
  
  /** Reference to the component currently selected. */
  private Component mSelected = null;
  
  /**
   * One shared instance, so removeAllComponents can detach exactly this listener from each label.
   */
  private MouseListener mMouseClickListener = new SelectorMouseListener();
  
  private List mListeners = new ArrayList(2);
  
  /**
   * Constructor.
   * @param model The data model containing the objects to select in the selector.
   */
  public Selector(SelectorModel model) {
    setLayout(new SelectorLayoutManager());
    mView = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    mViewport = new JViewport();
    // Simple scroll mode repaints the whole viewport contents on every move of the view position.
    mViewport.setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
    mViewport.setView(mView);
    // Every change of view position or size runs stateChanged, which recomputes the leading index
    // and the button states.
    mViewport.addChangeListener(this);
    
    mForwardButton = new BasicArrowButton(SwingConstants.EAST);
    mForwardButton.addActionListener(this);
    mBackwardButton = new BasicArrowButton(SwingConstants.WEST);
    mBackwardButton.addActionListener(this);
    
    add(mViewport);
    add(mForwardButton);
    add(mBackwardButton);
    
    mModel = model;
    initComponents();

    // Any model change rebuilds all labels. The exception is while setSelectedItem pushes a
    // selection into the model (mSelectingItem), so that the label it is about to mark bold is not
    // replaced.
    mModel.addListDataListener(new ListDataListener() {
      public void intervalAdded(ListDataEvent e) {
        contentsChanged(e);
      }

      public void intervalRemoved(ListDataEvent e) {
        contentsChanged(e);
      }

      public void contentsChanged(ListDataEvent e) {
        if (mSelectingItem == false) {
          initComponents();
        }
      }
    });
  }
 
  /**
   * Called when when content are added or removed to populate components with Jlabels containing
   * the objects in the model.
   */
  private void initComponents() {
    // Remove existing components.
    removeAllComponents();
   
    // Iterate through model and populate Selector with labels.
    int n = mModel.getSize();
    for (int i = 0; i < n; i++) {
      Object obj = mModel.getElementAt(i);
      // Model elements must be non-null, since toString supplies the label text.
      JLabel label = new JLabel(obj.toString());
      label.setBorder(new EmptyBorder(0, 1, 0, 1));
      label.addMouseListener(mMouseClickListener);
      // Label i in mView stands for model element i. getComponentAt, getComponentIndex and
      // fireActionEvent rely on this order.
      mView.add(label);
    }

    // The previous selected label was removed, so the label of the selected model item is marked.
    mSelected = null;
    selectComponent(getComponentAt(getSelectedIndex()));

    // -1 means no leading label. setLeadingIndex(-1) stores it without moving the view.
    mLeadingIndex = -1;
    
    // Update the Selector and mark it for repaint.
    mView.revalidate();
    mView.repaint();
  }

  /**
   * Called when the contents in the model is changed (i.e. if the contents is cleared).
   */
  private void removeAllComponents() {
    Component[] children = mView.getComponents();
    for (int i = 0; i < children.length; i++) {
      // Remove each listener and then the label component itself.
      children[i].removeMouseListener(mMouseClickListener);
      mView.remove(children[i]);
    }
  }

  public void addActionListener(ActionListener listener) {
    // A listener is added once only, so it is notified once per event.
    if (mListeners.contains(listener) == false) {
      mListeners.add(listener);
    }
  }
  
  public void removeActionListener(ActionListener listener) {
    mListeners.remove(listener);
  }
  
  private void fireActionEvent() {
    // The label is looked up by model index, which relies on labels being in model order.
    JLabel label = (JLabel)getComponentAt(getSelectedIndex());
    fireActionEvent(label);
  }
  
  private void fireActionEvent(JLabel label) {
    String command = label != null ? label.getText() : "";
    int count = mListeners.size();
    // An event source must not be null, so the selector itself is used when no label is selected.
    Object source = label != null ? (Object)label : this;
    ActionEvent event = new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command);
    // Listeners are called in registration order.
    for (int i = 0; i < count; i++) {
      ActionListener listener = (ActionListener)mListeners.get(i);
      listener.actionPerformed(event);
    }
  }
  
  /** 
   * @return The number of objects the user can select. 
   */
  public int getItemCount() {
    return mModel.getSize();
  }

  /** 
   * Returns the selectable object at a certain index.
   * @param index The index of the object to fetch. 
   */
  public Object getItemAt(int index) {
    return mModel.getElementAt(index);
  }
  
  /** 
   * @return The current value/selected object. 
   */ 
  public Object getSelectedItem() {
    return mModel.getSelectedItem();
  }

  /**
   * Sets the object selected in this component.
   * @param item The object to select.
   */
  public void setSelectedItem(Object item) {
    Object oldSelection = mModel.getSelectedItem();
    
    // Only a different item is looked up and pushed into the model. Reselecting the current item
    // still fires the action event below.
    if (oldSelection == null || !oldSelection.equals(item)) {
      // Find the index position of the element.
      int c;
      int index = -1;
      if (item != null) {
        for (c = 0; c < mModel.getSize(); c++) {
          if (item.equals(mModel.getElementAt(c))) {
            index = c;
            break;
          }
        }
        
        // An item that is not in the model is ignored entirely: no model change and no event.
        if (index < 0) {
          // The object is not in the list.
          return;
        }
      }
    
      mSelectingItem = true;
      mModel.setSelectedItem(item);
      // For a null item the index stays -1, getComponentAt returns null, and selectComponent
      // clears the bold label.
      JLabel label = (JLabel)getComponentAt(index);
      selectComponent(label);
      mSelectingItem = false;
    }
    
    fireActionEvent();
    // This makes the next stateChanged scroll the selected label into view. The flag is cleared
    // only when that scroll is applied.
    mShowSelected = true;
  }
  
  /**
   * @return The selected index.
   */
  public int getSelectedIndex() {
    Object sObject = mModel.getSelectedItem();
    int c, size;
    
    size = mModel.getSize();
    for (c = 0; c < size; c++) {
      Object obj = mModel.getElementAt(c);
      // Null elements never match, so a null selection gives -1.
      if (obj != null && obj.equals(sObject)) {
        return c;
      }
    }
    return -1;
  }
  
  /**
   * Sets the selected item in the Selector.
   * @param index The index to select.
   */
  public void setSelectedIndex(int index)  {
    int size = mModel.getSize();
    // -1 clears the selection. Other out-of-range indices are ignored.
    if (index == -1) {
      setSelectedItem(null);
    }
    else if (index >= 0 && index < size) {
      setSelectedItem(mModel.getElementAt(index));
    }
  }

  /** Returns the component at a certain index. */
  private JComponent getComponentAt(int index) {
    if (index >= 0 && index < mView.getComponentCount()) {
      return (JComponent)mView.getComponent(index);
    }
    else {
      return null;
    }
  }
  
  /**
   * Returns the index of a received component.
   * @param comp The component which index needs to be calculated.
   * @return The index of the component otherwise -1.
   */
  private int getComponentIndex(Component comp) {
    int n = mView.getComponentCount();
    for (int i = 0; i < n; i++) {
      if (comp == mView.getComponent(i)) {
        return i;
      }
    }
    
    return -1;
  }

  /**
   * Calculate the index of the leading component given a certain location.
   * @param x The x-coordinate
   * @param y The y-coordinate
   * @return An index in the list of labels covered by the x- and y-coordinates.
   */
  private int getClosestComponent(int x, int y) {
    // Label bounds may be stale while the view is invalid, so the previous leading index is kept.
    if (mView.isValid() == false) {
      return mLeadingIndex;
    }
    
    int min = 0;
    int count = mView.getComponentCount();
    int max = count;
    
    // Binary search over the labels' x ranges, which FlowLayout places left to right in index
    // order. For labels spanning 0-40, 40-90 and 90-130, x = 50 gives index 1.
    while (min != max) {
      int current = (max + min) / 2;
      // Retrieve dimension of the current component.
      Rectangle rect = getComponentAt(current).getBounds();
      int minLoc = rect.x;
      int maxLoc = minLoc + rect.width;

      if (x < minLoc) {
        max = current;
        if (min == max) {
          return Math.max(0, current - 1);
        }
      }
      else {
        if (x < maxLoc) {
          // Found index position in list.
          return current;
        }
        else {
          min = current;
          if (max - min <= 1) {
            return Math.max(current + 1, count - 1);
          }
        }
      }
    }
    
    return min;
  }

  /**
   * Calculate the first component of a total visible components for a certain index
   * @param index The index of the component which has to be in the visible range.
   * @return The (new) index.
   */
  private int getVisibleIndex(int index) {
    // Retrieve the concerned component and the total view area.
    JComponent comp = getComponentAt(index);
    Rectangle viewRect = mViewport.getViewRect();
    Rectangle rect = comp.getBounds();

    // Get component position and width.
    int x = rect.x + rect.width;
    int lead = 0;

    // Compare component width to the component width in the view area.
    if (x > viewRect.width) {
      // Retrieve the component position in the panel.
      int current = getComponentIndex(comp);
      // Finds the first label from which the span up to the target's right edge fits the viewport.
      // With view width 100 and a right edge at 250, labels at x 0, 60, 120, 180 give 250, 190,
      // 130, 70, so the lead is 3. The result is 0 when the label already fits.
      for (int i = 0; i < current; i++) {
        // Calculate a new view area to get the component as the last one in the visible area.
        // If successful mark the new component position.
        Rectangle r = getComponentAt(i).getBounds();
        if (x - r.x < viewRect.width) {
          lead = i;
          break;
        }
      }
    }
    return lead;
  }

  /**
   * Set the leading (first) component that is to be showed in the visible area.
   * @param index The index of the component to become the first/leading component.
   */
  private void setLeadingIndex(int index) {
    mLeadingIndex = index;
    if (index == -1) {
      return;
    }
    
    // Get the component position which is to become the leading one.
    int x = 0;
    // Index 0 always maps to x = 0.
    if (index > 0) {
      JComponent comp = getComponentAt(index);
      if (comp != null) {
        x = comp.getBounds().x;
      } 
    }
    
    // Check to see if the width of the view area isn't under the total width which
    // in turn would show empty space at the end of the area.
    Dimension viewSize = mViewport.getViewSize();
    Rectangle viewRect = mViewport.getViewRect();
    // Clamps so the view never scrolls past its end. With a view 500 wide, a viewport 100 wide and
    // a label at x 450, x becomes 400.
    if (viewRect.width < viewSize.width && (viewSize.width - x) < viewRect.width) {
      // Change the view area so that there will be no empty space.
      x = viewSize.width - viewRect.width;
    }

    // Check to see if the leading component has been changed.
    Point viewPos = mViewport.getViewPosition();
    // Moving the viewport notifies stateChanged, which derives the leading index again from the
    // new position.
    if (viewPos.x != x) {
      // Mark the component as the new first one in the visible area.
      Point position = new Point(x, 0);
      mViewport.setViewPosition(position);
    }
  }

  private void selectComponent(Component comp) {
    if (mSelected == comp) {
      return;
    }

    if (mSelected != null) {
      // Bold text changes the label widths, so the panel is revalidated to reposition the labels.
      mSelected.setFont(SIMPLE_FONT);
    }
    
    mSelected = comp;
    if (mSelected != null) {    
      mSelected.setFont(BOLD_FONT);
    }
    
    mView.revalidate();
  }
  
  /**
   * Being a validate root makes revalidate calls from the labels stop at this panel.
   */
  public boolean isValidateRoot() {
    return true;
  }

  public void stateChanged(ChangeEvent e) {
    Dimension viewSize = mViewport.getViewSize();
    Rectangle viewRect = mViewport.getViewRect();
    int count = mView.getComponentCount();

    // Retrieve the possible leading component in the new visible area.
    int closestLead = getClosestComponent(viewRect.x, viewRect.y);
    
    // Check to see if it is the last component remaining in the visible area.
    if (viewRect.x == viewSize.width - viewRect.width && (closestLead + 1) == mLeadingIndex) {
      // Restore the last component position.
      closestLead = mLeadingIndex;
    }
    
    // If the selected component is to be showed in the new visible area 
    // check to see if it the first component.
    if (mShowSelected && mView.isValid() && getComponentIndex(mSelected) != -1) {
      // If the selected label would lie past the right edge, scrolling to it is deferred until the
      // current change notification is done.
      int index = getComponentIndex(mSelected);
      int lead = getVisibleIndex(index);
      // Valid component has been found.
      if (lead > closestLead) {
        // mShowSelected stays set until this runs, so the request survives any stateChanged calls
        // in between.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            setLeadingIndex(lead);
            mShowSelected = false;
          }
        });
      }
    }
    
    // This runs before the deferred scroll above.
    setLeadingIndex(closestLead);

    // Update buttons states, enabled or not.
    mBackwardButton.setEnabled(viewRect.x > 0);
    // Forward stays enabled only while labels remain hidden on the right and the leading label is
    // not the last one.
    mForwardButton.setEnabled(mLeadingIndex < (count - 1) && viewSize.width - viewRect.x > viewRect.width);
  }
  
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    
    // Check to see which button was pressed and respond accordingly.
    if (source == mForwardButton) {
      // Check to see if the last component isn't already visible otherwise show next component.
      Dimension viewSize = mViewport.getViewSize();
      Rectangle viewRect = mViewport.getViewRect();

      // The last label is already fully visible.
      if (viewRect.width >= viewSize.width - viewRect.x) {
        return;
      }

      // Change the first component to be shown in the visible area of the selector.
      setLeadingIndex(mLeadingIndex + 1);
    }
    else if (source == mBackwardButton) {
      // Check to see if the first component isn't already visible otherwise show previous component.
      if (mLeadingIndex == 0) {
        return;
      }
      
      // Change the first component to be showed in the visible area of the selector.
      setLeadingIndex(mLeadingIndex - 1);
    }
  }
  
  /** MouseListener used to catch selection events. */
  private final class SelectorMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      JLabel label = (JLabel)e.getSource();
      selectComponent(label);
      int index = getComponentIndex(label);
      setSelectedIndex(index);
    }
    
    public void mouseEntered(MouseEvent e) {
      JLabel label = (JLabel)e.getSource();
      // Hovering marks a label bold. mouseExited restores the plain font unless the label is the
      // selected one.
      label.setFont(BOLD_FONT);
    }
    
    public void mouseExited(MouseEvent e) {
      JLabel label = (JLabel)e.getSource();
      if (label != mSelected) {
        label.setFont(SIMPLE_FONT);
      }
    }
  }
  
  /** LayoutManager used to calculate size and location for all components. */
  private class SelectorLayoutManager implements LayoutManager {
    public void addLayoutComponent(String name, Component comp) {
      // Not used.
    }

    public void removeLayoutComponent(Component comp) {
      // Not used.
    }

    public Dimension preferredLayoutSize(Container parent) {
      return mViewport.getPreferredSize();
    }

    public Dimension minimumLayoutSize(Container parent) {
      // The minimum height is the arrow button's preferred height.
      return new Dimension(mViewport.getMinimumSize().width, mForwardButton.getPreferredSize().height);
    }

    public void layoutContainer(Container parent) {
      Dimension dim = parent.getSize();
      Dimension buttonDim = mForwardButton.getPreferredSize();
      Dimension viewDim = mViewport.getPreferredSize();

      boolean visible = true;
      // The arrows appear only when the labels don't fit, and they take their width from the
      // viewport. With width 300 and buttons 16 wide, the viewport is 268, backward sits at 268
      // and forward at 284.
      if (viewDim.width > dim.width) {
        int buttonWidth = buttonDim.width;
        int viewWidth = dim.width - buttonWidth - buttonWidth;
        mViewport.setBounds(0, 0, viewWidth, dim.height);
        mBackwardButton.setBounds(viewWidth, 0, buttonWidth, dim.height);
        mForwardButton.setBounds(viewWidth + buttonWidth, 0, buttonWidth, dim.height);
      }
      else {
        mViewport.setBounds(0, 0, dim.width, dim.height);
        visible = false;
      }
      
      mBackwardButton.setVisible(visible);
      mForwardButton.setVisible(visible);
    }
  }
  
  /**
   * Read once when the class loads, so "Label.font" must be defined by then.
   */
  private static final Font SIMPLE_FONT = UIManager.getFont("Label.font");
  private static final Font BOLD_FONT = new Font(SIMPLE_FONT.getName(), Font.BOLD, SIMPLE_FONT.getSize());
}
