package com.m7.swing.wizard;

import com.m7.swing.StyledToolTipText;
import com.m7.swing.resources.ResourceKeys;
import com.m7.util.SwingUtil;
import com.m7.wide.CoreResourceUtil;
import com.m7.wide.ITaskProgress;
import com.m7.wide.RunnableWithProgress;
import com.m7.wide.WideEnv;
import com.m7.wide.dialog.WideDialog;
import com.m7.wide.doceditor.ImageCache;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * A wizard dialog is the standard dialog in which wizards are displayed. It provides a title area
 * for displaying a page title, layout of a message or question and next, previous, finish and
 * cancel buttons.
 */
@SuppressWarnings("serial")
public class WizardDialog extends WideDialog {

  /**
   * Return code indicating "OK"
   */
  public static final int OK = 0;
  /**
   * Return code indicating "Cancel"
   */
  public static final int CANCEL = 1;

  private Wizard mWizard;
  private WizardPage mCurrentPage = null;

  /** The Swing components. */
  private JButton mBackButton;
  private JButton mNextButton;
  private JButton mFinishButton;
  private JButton mCancelButton;
  private JButton mHelpButton;

  /** The progress components. */
  private JPanel mProgressPanel;
  private JProgressBar mProgressBar;
  private JLabel mProgressLabel;

  private JLabel mSubtitleField;
  private JLabel mMessageIcon;
  private JTextArea mMessageField;
  private JLabel mTitleImageField;
  /**
   * Starts as CANCEL so that closing the dialog any way other than a successful finish reports a
   * cancel.
   */
  private int mReturnCode = CANCEL;

  /**
   * Track navigation flow such as Back button depressed.
   */
  private boolean mIsMovingToPreviousPage;
  private JPanel mPageContainer;
  /** when true, pages are never added to the page container */
  private boolean mIsNeverVisible;

  /**
   * Read once when the class loads, so the look and feel must define Label.font by then; the bold
   * variant below keeps its face and size.
   */
  private static final Font SIMPLE_FONT = UIManager.getFont("Label.font");
  private static final Font BOLD_FONT;

  static {
    BOLD_FONT = new Font(SIMPLE_FONT.getName(), Font.BOLD, SIMPLE_FONT.getSize());
  }

  /**
   * Creates a new wizard dialog.
   * 
   * @param wizard the wizard this dialog is working on
   */
  public WizardDialog(Wizard wizard) {
    this(wizard, false);
  }

  /**
   * Creates a new wizard dialog whose pages may never be shown.
   */
  public WizardDialog(Wizard wizard, boolean neverVisible) {
    // The window title is taken from the wizard here, and updateWindowTitle refreshes it on every
    // page change.
    super(wizard.getWindowTitle());
    // The wizard and the never-visible flag must be set before createContents, which asks the
    // wizard which buttons and progress rows to build and then shows the starting page.
    setWizard(wizard);
    mIsNeverVisible = neverVisible;
    createContents();
  }

  /**
   * Convenience method to open a wizard as a modal dialog.
   */
  public static boolean interact(Wizard wizard) {
    WizardDialog wizDialog = new WizardDialog(wizard);
    wizDialog.pack();
    wizDialog.setVisible(true);
    // Any return code other than CANCEL counts as success; since the code starts as CANCEL,
    // closing the window without finishing yields false.
    return !wizDialog.isCancelled();
  }

  /**
   * Convenience method to show a single page in its own wizard.
   */
  public static boolean interact(WizardPage page, String title) {
    // Finishing always succeeds, so Finish simply closes the dialog with OK and the page's own
    // state carries the result.
    Wizard childWizard = new Wizard() {
      @Override
      public boolean performFinish() {
        // no-op
        return true;
      }
    };
    childWizard.setWindowTitle(title);
    childWizard.addPage(page);
    return interact(childWizard);
  }

  private void createContents() {
    Container contentPane = getContentPane();
    // Rows are numbered in order: title area, page container, the optional progress label and bar,
    // a separator and the button bar.
    contentPane.setLayout(new GridBagLayout());
    int row = 0;
    contentPane.add(createTitleArea(),
        new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    mPageContainer = new JPanel(new BorderLayout());

    // Only this row has a vertical weight, so extra height from resizing goes to the page.
    contentPane.add(mPageContainer, new GridBagConstraints(0, row++, 1, 1, 1.0, 1.0,
        GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    if (mWizard.needsProgress()) {
      mProgressLabel = new JLabel(" ");
      contentPane.add(mProgressLabel, new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 4, 2, 4), 0, 0));

      mProgressBar = new JProgressBar();
      // The card layout sizes to its largest card, so switching between the blank label and the
      // bar keeps the row height steady.
      mProgressPanel = new JPanel(new CardLayout());

      mProgressPanel.add("EMPTY", new JLabel(" "));
      mProgressPanel.add("PROGRESS", mProgressBar);

      contentPane.add(mProgressPanel, new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 4, 2, 4), 0, 0));

      mProgressBar.setStringPainted(false);
      mProgressBar.setBorderPainted(false);
    }

    JSeparator separator = new JSeparator();
    contentPane.add(separator, new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 0, 4, 0), 0, 0));

    contentPane.add(createButtonBar(), new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 4, 2), 0, 0));

    // Runs last because showing a page updates the title area and buttons created above.
    showStartingPage();
  }

  protected JPanel createButtonBar() {
    JPanel buttonPanel = new JPanel(new BorderLayout());

    JPanel buttonFlow = new JPanel(new FlowLayout(FlowLayout.RIGHT));

    String finishKey;
    // Back and Next exist only when the wizard asks for them; otherwise their fields and getters
    // stay null and Finish is labelled as OK.
    if (mWizard.needsPreviousAndNextButtons()) {
      mBackButton = new JButton(CoreResourceUtil.getInstance().getMessage(
          ResourceKeys.baseName(), "wizard.back"));
      buttonFlow.add(mBackButton);

      mNextButton = new JButton(CoreResourceUtil.getInstance().getMessage(
          ResourceKeys.baseName(), "wizard.next"));
      buttonFlow.add(mNextButton);

      mBackButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          backPressed();
        }
      });

      mNextButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          nextPressed();
        }
      });

      finishKey = "wizard.finish";
    } else {
      finishKey = "wizard.ok";
    }

    mFinishButton = new JButton(CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
        finishKey));
    buttonFlow.add(mFinishButton);

    mCancelButton = new JButton(CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
        "wizard.cancel"));
    buttonFlow.add(mCancelButton);

    if (mWizard.isHelpAvailable()) {
      JPanel helpFlow = new JPanel(new FlowLayout());
      mHelpButton = new JButton(CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
          "wizard.help"));
      helpFlow.add(mHelpButton);
      mHelpButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          helpPressed();
        }
      });
      buttonPanel.add(helpFlow, BorderLayout.WEST);
    }

    mCancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        cancelPressed();
      }
    });

    // Escape goes through the Cancel button so the wizard can still veto closing in performCancel.
    ActionListener cancelOnEscape = new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        mCancelButton.doClick();
      }
    };
    // Registered on the content pane for the whole focused window, so Escape works whichever
    // component has focus.
    KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
    ((JComponent) getContentPane()).registerKeyboardAction(cancelOnEscape, ks,
        JComponent.WHEN_IN_FOCUSED_WINDOW);

    mFinishButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        finishPressed();
      }
    });

    buttonPanel.add(buttonFlow, BorderLayout.EAST);
    return buttonPanel;
  }

  protected JPanel createTitleArea() {
    JPanel titleArea = new JPanel(new GridBagLayout());
    titleArea.setBackground(Color.white);
    titleArea.setOpaque(true);

    mSubtitleField = new JLabel();
    mSubtitleField.setFont(BOLD_FONT);
    // Grid: subtitle across columns 0 and 1 of row 0, icon and message in row 1, title image in
    // column 2 over both rows, separator across all three columns in row 2.
    titleArea.add(mSubtitleField, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

    mMessageIcon = new JLabel();
    titleArea.add(mMessageIcon, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 3, 0, 0), 0, 0));

    mMessageField = SwingUtil.createTextAreaLabel("", 1, 2);
    // Matching the white title background makes the text area read as a label.
    mMessageField.setBackground(titleArea.getBackground());
    titleArea.add(mMessageField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

    mTitleImageField = new JLabel();
    titleArea.add(mTitleImageField, new GridBagConstraints(2, 0, 1, 2, 0.0, 0.0,
        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

    JSeparator separator = new JSeparator();
    titleArea.add(separator, new GridBagConstraints(0, 2, 3, 1, 0.0, 0.0, GridBagConstraints.EAST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    return titleArea;
  }

  protected void backPressed() {
    WizardPage page = mCurrentPage.getPreviousPage();
    if (page == null) {
      return;
    }
    // Tells showPage not to overwrite the target's back link with the page being left, which would
    // make the two pages point back at each other.
    mIsMovingToPreviousPage = true;
    showPage(page);
  }

  protected void nextPressed() {
    WizardPage page = mCurrentPage.getNextPage();
    if (page == null) {
      return;
    }
    showPage(page);
  }

  protected void cancelPressed() {
    // When performCancel returns false, the dialog stays open with its current return code.
    if (mWizard.performCancel()) {
      setReturnCode(CANCEL);
      close();
    }
  }

  protected void finishPressed() {
    // send the current page its exited notification in case there are
    // any ended tasks that the wizard needs to know about in its performFinish
    mCurrentPage.exited();

    // When performFinish returns false, the dialog stays open on the current page.
    if (mWizard.performFinish()) {
      setReturnCode(OK);
      close();
    }
  }

  protected void helpPressed() {
    mWizard.performHelp();
  }

  public int getReturnCode() {
    return mReturnCode;
  }

  public void setReturnCode(int returnCode) {
    mReturnCode = returnCode;
  }

  public boolean isCancelled() {
    return mReturnCode == CANCEL;
  }

  public WizardPage getCurrentPage() {
    return mCurrentPage;
  }

  protected Wizard getWizard() {
    return mWizard;
  }

  protected void setWizard(Wizard wizard) {
    mWizard = wizard;
    mWizard.setWizardDialog(this);
  }

  /**
   * Closes or releases the dialog.
   */
  public void close() {
    // every time the wizard closes, its resources will be properly released
    mWizard.dispose();
    // The wizard releases its resources before the window itself is disposed.
    dispose();
  }

  public void showPage(WizardPage page) {
    // Showing the current page again does nothing, so entering and exited are not repeated.
    if (page == null || page == mCurrentPage) {
      return;
    }
    // Forward moves record the page being left as the new page's back link; a Back move consumes
    // the flag once instead.
    if (!mIsMovingToPreviousPage) {
      // for the backwards traversal feature
      page.setPreviousPage(mCurrentPage);
    } else {
      mIsMovingToPreviousPage = false;
    }

    // Going through setWizard also points the new wizard back at this dialog.
    if (mWizard != page.getWizard()) {
      // update wizard reference throughout dialog
      // (e.g., WizardPage may be reused in a new wizard)
      setWizard(page.getWizard());
    }

    /**
     * Grow the dialog if the new page needs more room than the page container has.
     */
    updateSize(page);

    // The growth above is measured against the container's size from its last layout, before the
    // new page is added and validated.
    WizardPage oldPage = mCurrentPage;
    if (oldPage != null) {
      if (!mIsNeverVisible) {
        mPageContainer.remove(oldPage);
      }
      // The old page is told it was exited only after removal and before the new page is entered.
      oldPage.exited();
    }
    // In never-visible mode pages are switched logically but never added, so their components stay
    // unparented.
    if (!mIsNeverVisible) {
      mPageContainer.add(page, BorderLayout.CENTER);
      mPageContainer.validate(); // need to update display and pick up new size!
      mPageContainer.repaint();
    }
    // Must be set before entering and update, which both read the current page.
    mCurrentPage = page;
    mCurrentPage.entering();
    update();
    delayedAdjustFocus(page);
  }

  @Override
  public void setVisible(boolean visible) {
    if (visible) {
      /**
       * Focus can be in an unknown state when the dialog is shown, so give it to the first
       * suitable component of the current page after the dialog is shown.
       */
      delayedAdjustFocus(getCurrentPage());
    }
    // The focus timer is scheduled first because, for a modal dialog, this call may not return
    // until the dialog closes.
    super.setVisible(visible);
  }

  private void showStartingPage() {
    showPage(mWizard.getStartingPage());
  }

  /**
   * Delays putting focus on the first component until the page is sized and ready (e.g., comboboxes
   * expanding below the page may cause an instantaneous shift to occur when the page is visible).
   */
  private void delayedAdjustFocus(final WizardPage page) {
    // Swing timers repeat by default, so the first firing stops it to make it one-shot; 300 ms
    // leaves time for layout to settle.
    Timer timer = new Timer(300, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ((Timer) e.getSource()).stop();

        /**
         * Put default focus on the first component (e.g., in case scrolled down in list when
         * returning to wizard).
         */
        List components = SwingUtil.getComponents(page);
        // Takes the first enabled text field, combo box, text area, list or tree in the order
        // SwingUtil.getComponents returns; if none matches, focus is left alone.
        for (int i = 0, n = components.size(); i < n; ++i) {
          Component component = (Component) components.get(i);
          if (component.isEnabled() && //
              (component instanceof JTextField //
              || component instanceof JComboBox //
              || component instanceof JTextArea //
              || component instanceof JList //
              || component instanceof JTree)) {
            component.requestFocus();
            break;
          }
        }
      }
    });
    timer.start();
  }

  protected void update() {
    updateWindowTitle();
    updateTitleArea();
    updateButtons();
  }

  public void updateButtons() {
    // enable/disable Next
    boolean canFlipToNextPage = false;
    // and Finish buttons
    boolean canFinish = mWizard.canFinish();

    // Back and Next buttons only exist when the wizard needs them.
    if (mBackButton != null) {
      // Back is enabled whenever a previous page exists, whether recorded by the dialog or given
      // by the wizard.
      mBackButton.setEnabled(mCurrentPage.getPreviousPage() != null);
    }
    // Without a Next button canFlipToNextPage stays false, so Finish becomes the default button.
    if (mNextButton != null) {
      canFlipToNextPage = mCurrentPage.canFlipToNextPage();
      mNextButton.setEnabled(canFlipToNextPage);
    }

    mFinishButton.setEnabled(canFinish);

    // Next is the default button while the wizard can't finish yet
    if (canFlipToNextPage && !canFinish) {
      getRootPane().setDefaultButton(mNextButton);
    } else {
      // Finish is the default otherwise, even while it is disabled.
      getRootPane().setDefaultButton(mFinishButton);
    }
  }

  protected void updateSize(WizardPage page) {
    if (page == null) {
      return;
    }
    Point size = calculatePageSizeDelta(page);
    // The dialog only grows; a page smaller than the container leaves the size unchanged.
    if (size.x > 0 || size.y > 0) {
      Dimension current = getSize();
      updateSize(current.width + size.x, current.height + size.y);
    }
  }

  private Point calculatePageSizeDelta(WizardPage page) {
    Dimension newDimension = page.getPreferredSize();
    Dimension currentDimension = mPageContainer.getSize();
    // Example: a 500x400 page in a 450x420 container gives a delta of (50, 0), so the dialog grows
    // by 50 pixels in width only.
    return new Point(Math.max(0, newDimension.width - currentDimension.width), Math.max(0,
        newDimension.height - currentDimension.height));
  }

  public void updateTitleArea() {

    String s = mCurrentPage.getTitle();
    if (s == null) {
      s = "";
    }
    setSubtitle(s);

    setTitleImage(mCurrentPage.getImage());
    String msg = mCurrentPage.getMessage();
    // With no message the description is shown with no icon, whatever message type is stored.
    if (msg == null) {
      setMessage(mCurrentPage.getDescription());
    } else {
      setMessage(msg, mCurrentPage.getMessageType());
    }
  }

  public void updateWindowTitle() {
    String title = mWizard.getWindowTitle();
    if (title == null) {
      title = "";
    }
    setTitle(title);
  }

  /**
   * Sets the subtitle.
   */
  public void setSubtitle(String subtitle) {
    mSubtitleField.setText(subtitle);
  }

  /**
   * Sets the title image.
   */
  public void setTitleImage(ImageIcon image) {
    // A null image hides the label but keeps its old icon until a non-null one replaces it.
    mTitleImageField.setVisible(image != null);
    if (image != null) {
      mTitleImageField.setIcon(image);
    }
  }

  /**
   * @see #setMessage(String,int)
   */
  public void setMessage(String msg) {
    setMessage(msg, WizardPage.NONE);
  }

  /**
   * Sets the message (title area and tool tip).
   * @param msg to show
   * @param messageType such as <code>INFO</code>, etc.
   */
  public void setMessage(String msg, int messageType) {
    if (msg == null) {
      msg = "";
    } else if (msg.startsWith("<html>")) {
      msg = stripHtml(msg);
    }
    mMessageField.setText(msg);

    String imageKey = null;
    // Any type other than INFO, WARNING or ERROR, including NONE, shows no icon.
    switch (messageType) {
    case WizardPage.INFO:
      imageKey = "infoSmall.gif";
      break;
    case WizardPage.WARNING:
      imageKey = "warningSmall.gif";
      break;
    case WizardPage.ERROR:
      imageKey = "errorSmall.gif";
    }
    if (imageKey == null) {
      mMessageIcon.setIcon(null);
    } else {
      mMessageIcon.setIcon(new ImageIcon(ImageCache.getImage(this, imageKey, ResourceKeys
          .baseClass())));
    }

    // The tooltip repeats the plain message across several lines, so text that does not fit the
    // title area can still be read.
    StyledToolTipText stt = new StyledToolTipText();
    stt.appendMultiLine(msg, false);
    mMessageField.setToolTipText(stt.toString());
  }

  private String stripHtml(String msg) {
    StringBuffer buf = new StringBuffer(msg);
    int beginTagNdx = 0;

    // Deletes each span from a '<' through the next '>'; the first span starts at index 0 because
    // the caller only passes text starting with <html>. A '<' with no later '>' ends the loop and
    // stays in the text. Example: "<html>a<b>c" becomes "ac".
    while (beginTagNdx >= 0) {
      int endTagNdx = buf.toString().indexOf('>', beginTagNdx);
      if (endTagNdx < 0) {
        break;
      }
      buf = buf.delete(beginTagNdx, endTagNdx + 1);
      beginTagNdx = buf.toString().indexOf('<');
    }
    return buf.toString();
  }

  public JButton getBackButton() {
    return mBackButton;
  }

  public JButton getNextButton() {
    return mNextButton;
  }

  public JButton getFinishButton() {
    return mFinishButton;
  }

  public JButton getCancelButton() {
    return mCancelButton;
  }

  public JButton getHelpButton() {
    return mHelpButton;
  }

  /**
   * Starts work that is to be performed while the dialog is blocked, and blocks the dialog until
   * the work is completed.
   * @param rwp What the work in question should do.
   * @param isIndeterminate true if the task should be indeterminate or false if determinate
   */
  public void progress(final RunnableWithProgress rwp, boolean isIndeterminate) {
    // With assertions off, a wizard that did not ask for progress silently skips the work.
    assert mProgressBar != null;
    if (mProgressBar == null) {
      return;
    }

    final WizardTaskProgress progress = new WizardTaskProgress();
    Runnable runnable = new Runnable() {
      public void run() {
        try {
          // finish runs even if the work throws, so the bar and label are always reset.
          rwp.run(progress);
        } finally {
          progress.finish();
        }
      }
    };
    if (isIndeterminate) {
      // The work runs on its own thread while this thread polls every 50 ms and advances the bar
      // one tick, returning only once the work has ended.
      Thread t = new Thread(runnable);
      t.start();
      while (true) {
        try {
          // An interrupt only shortens one wait; the loop keeps polling until the work thread has
          // ended.
          Thread.sleep(50);
        } catch (InterruptedException ie) {
          // ignored
        }
        if (!t.isAlive()) {
          break;
        }
        progress.updateIndeterminate();
      }
    } else {
      WideEnv.getEnv().runBusy(runnable);
    }
  }

  /**
   * Wizard-specific <code>ITaskProgress</code> implementation. It provides ability to update the
   * <code>WizardDialog</code> 's task progress user interface.
   */
  private class WizardTaskProgress implements ITaskProgress{
    private static final int UPDATE_BAR = 1;

    private static final int UPDATE_LABEL = 2;

    private static final int UPDATE_BOTH = UPDATE_BAR | UPDATE_LABEL;

    // In an indeterminate task, the tick count is predefined to make the
    // progress bar's movement appear smooth.
    private static final int INDETERMINATE_TASK_COUNT = 20;

    /**
     * Starts the task.
     * @param label the task label.
     * @param totalUnitCount the total number of units in the task, or -1 if indeterminate.
     */
    public void start(String label, int totalUnitCount) {
      boolean determinate = true;
      // -1 marks an indeterminate task, which gets a fixed 20-unit bar starting at 1.
      if (totalUnitCount == -1) {
        determinate = false;
        totalUnitCount = INDETERMINATE_TASK_COUNT;
      }

      mProgressBar.setMinimum(0);
      mProgressBar.setMaximum(totalUnitCount);
      mProgressBar.setValue(determinate ? 0 : 1);
      // The painted border doubles as the running flag that updateIndeterminate checks.
      mProgressBar.setBorderPainted(true);

      CardLayout layout = (CardLayout) mProgressPanel.getLayout();
      layout.show(mProgressPanel, "PROGRESS");

      mProgressLabel.setText(label);
      updateControls(UPDATE_BOTH);
    }

    /**
     * Reports that the specified number of units have been worked.
     * @param unitCount the number of units that have been worked.
     */
    public void tasksCompleted(int unitCount) {
      // Nothing is clamped here; the bar's model keeps the value within its minimum and maximum.
      mProgressBar.setValue(mProgressBar.getValue() + unitCount);
      updateControls(UPDATE_BAR);
    }

    /**
     * Notifies the task monitor that the task has a new subtask.
     * @param message the new subtask message.
     */
    public void setMessage(String message) {
      mProgressLabel.setText(message);
      updateControls(UPDATE_LABEL);
    }

    /**
     * Notifies the task monitor that the task is now complete.
     */
    public synchronized void finish() {
      // Clearing the border also stops further indeterminate ticks; the shared lock keeps a tick
      // from interleaving with this reset.
      mProgressBar.setValue(0);
      mProgressBar.setBorderPainted(false);

      CardLayout layout = (CardLayout) mProgressPanel.getLayout();
      layout.show(mProgressPanel, "EMPTY");

      // A single space keeps the label's height so the layout does not jump.
      mProgressLabel.setText(" ");
      updateControls(UPDATE_BOTH);
    }

    /**
     * Cancellation is not supported, so this always returns false.
     */
    public boolean isCanceled() {
      return false;
    }

    /**
     * Advances the progress bar by one tick while a task runs in indeterminate mode, wrapping
     * around when the bar is full.
     */
    protected synchronized void updateIndeterminate() {
      // Ticks before start or after finish are ignored.
      if (!mProgressBar.isBorderPainted()) {
        return;
      }
      // Wraps from 20 back to 0 before adding one, so the value cycles through 1 to 20; at one
      // tick per 50 ms a full sweep takes about a second.
      if (mProgressBar.getValue() == INDETERMINATE_TASK_COUNT) {
        mProgressBar.setValue(0);
      }
      tasksCompleted(1);
    }

    /**
     * Paints the components whose value has been updated.
     * @param flag the update control flag. If flag contains UPDATE_BAR, the progress bar will be
     * updated. If flag contains UPDATE_LABEL, the progress label will be updated.
     */
    private void updateControls(int flag) {
      if ((flag & UPDATE_BAR) != 0) {
        // Painted synchronously rather than through a queued repaint, because progress may be
        // keeping busy the thread that handles queued repaints.
        mProgressBar.paintImmediately(mProgressBar.getVisibleRect());
      }
      if ((flag & UPDATE_LABEL) != 0) {
        mProgressLabel.paintImmediately(mProgressLabel.getVisibleRect());
      }
    }
  }
}
