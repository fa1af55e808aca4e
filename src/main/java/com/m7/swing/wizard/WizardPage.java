package com.m7.swing.wizard;

import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * A page of a wizard shown in a WizardDialog.
 */
@SuppressWarnings("serial")
public abstract class WizardPage extends JPanel {

  /** Used with setMessageType to indicate no message image */
  public static final int NONE = 0;
  /** Used with setMessageType to show an information message image */
  public static final int INFO = 1;
  /** Used with setMessageType to show a warning message image */
  public static final int WARNING = 2;
  /** Used with setMessageType to show an error message image */
  public static final int ERROR = 3;

  public static final Border EMPTY_BORDER = new EmptyBorder(10, 10, 10, 10);

  /**
   * A logical identifier (e.g., class name) used to identify the page. Useful in error messages, if
   * one needs to debug which page is the current one and the user can't easily tell simply by
   * looking at the visible title. This name is not to be localized, so it should not be generated
   * from the title, for example.
   */
  private String mName;

  /**
   * The wizard that this page currently belongs to, necessary for operations like going to the next
   * or previous page.
   */
  private Wizard mWizard = null;

  /** Indicates whether the current page is complete */
  private boolean mIsPageComplete = true;

  /** Previous page visited for support of back tracking through pages */
  private WizardPage mPreviousPage = null;

  /** A title suitable for the wizard context */
  private String mTitle;
  /** An image for the title when the page is shown (optional) */
  private ImageIcon mTitleImage;
  /** Replaces the message when no other message is set */
  private String mDescription;
  /** A custom message */
  private String mMessage;
  /** The message type, selecting the icon shown beside the message */
  private int mMessageType;

  /**
   * Indicates whether the component should use the preferred wizard size (default) or its own
   * preferred size.
   * @see WizardDialog
   */
  private boolean mInheritWizardPreferredSize = true;

  /** Used to store data while the page dialog is open */
  private Object mUserObject;

  /**
   * Creates a page named after its class.
   */
  protected WizardPage() {
    this(null);
  }

  /**
   * Creates a page with an internal name.
   */
  protected WizardPage(String name) {
    this(name, null, (ImageIcon) null);
  }

  /**
   * Creates a page with a title and title image.
   * @param name internal name, or null to use the class name
   * @param title shown page title
   * @param image title image to upper right, or null
   */
  protected WizardPage(String name, String title, ImageIcon image) {
    // A null name falls back to the fully qualified class name, so every page has a non-null name.
    if (name == null) {
      name = getClass().getName();
    }
    mName = name;
    mTitle = title;
    mTitleImage = image;
  }

  /**
   * Populates this page with its components.
   */
  protected abstract void createContents();

  /**
   * Public entry point that invokes {@link #createContents()}.
   * @see #createContents()
   */
  public final void createPageContents() {
    // createContents itself stays protected; this final method is the only public way to build the
    // page.
    createContents();
  }

  /**
   * Called when the dialog has transferred control to this page. This gives the page an opportunity
   * to do anything it needs to do to initialize itself, like focus on a component that needs
   * attention. This is a NO-OP by default.
   */
  public void entering() {
  }

  /**
   * Called when the dialog moves on. When reusing a page instance, this method can be important to
   * transfer info to the wizard before the page goes out of lexical scope. If the page needs its
   * components to not be referenced, they can be freed here.
   */
  public void exited() {
  }

  /**
   * Tests to see if the wizard page can flip.
   * @return true iff pageComplete and a next page exist
   */
  public boolean canFlipToNextPage() {
    // Also false when the page has no wizard, since getNextPage then returns null.
    return isPageComplete() && (getNextPage() != null);
  }

  /**
   * Returns the owner wizard dialog.
   */
  protected WizardDialog getWizardDialog() {
    if (mWizard == null) {
      return null;
    }
    return mWizard.getWizardDialog();
  }

  /**
   * Returns an icon that can be used for the image in the title area when the page is shown.
   */
  public ImageIcon getImage() {
    // Falls back to the wizard's default image, so a page without its own image must belong to a
    // wizard by the time it is shown.
    if (mTitleImage == null) {
      // use default image from wizard as our image is null
      return mWizard.getDefaultPageImage();
    } else {
      return mTitleImage;
    }
  }

  /**
   * The internal name (e.g., class name) used to identify the page.
   */
  @Override
  public String getName(){
    // Returns the internal name given at construction, so Component.setName does not change what
    // this reports.
    return mName;
  }

  /**
   * Returns the next wizard page, or null if this is the last page in the wizard.
   */
  public WizardPage getNextPage() {
    if (mWizard == null) {
      return null;
    }
    return mWizard.getNextPage(this);
  }

  /**
   * Returns the previous wizard page, or null if this is the first page in the wizard.
   */
  public WizardPage getPreviousPage() {
    // A back link recorded by the dialog takes precedence over the wizard's own page order.
    if (mPreviousPage != null) {
      return mPreviousPage;
    }
    if (mWizard == null) {
      return null;
    }
    return mWizard.getPreviousPage(this);
  }

  /**
   * Sets the previous wizard page for this page.
   */
  public void setPreviousPage(WizardPage previousPage) {
    mPreviousPage = previousPage;
  }

  /**
   * Return the wizard that this page currently belongs to, or null.
   */
  public Wizard getWizard() {
    return mWizard;
  }

  /**
   * Sets or clears the wizard that this page belongs to. This method should only be called
   * internally (by the framework).
   */
  public void setWizard(Wizard newWizard) {
    mWizard = newWizard;
  }

  /**
   * Returns true only when the page is the current page of the wizard. This can be useful while
   * avoiding update loops, where a wizard dialog might notify the page of some event, which causes
   * the page to update, which ends up notifying the dialog again. Only want to notify the wizard
   * dialog of change if this page is the active one and otherwise ignore it. If the wizard dialog
   * is null, then obviously this page can't be the current page.
   */
  protected boolean isCurrentPage() {
    // Compares by identity against the dialog's current page; false when the page has no wizard or
    // the wizard has no dialog.
    return ((getWizardDialog() != null) && (this == getWizardDialog().getCurrentPage()));
  }

  /**
   * Return true if this page is complete. The wizard's finish button relies on this information to
   * determine whether the user can finish the wizard. Pages must always notify their wizard of
   * completeness changes, in case the finish button should change state.
   */
  public boolean isPageComplete() {
    return mIsPageComplete;
  }

  /**
   * Sets the description for this page.
   * @param description the description to display to the user in the title area. A <code>null</code>
   * value clears the description.
   */
  public void setDescription(String description) {
    mDescription = description;
    // A page that is not current only stores the value; the dialog reads it when the page is next
    // shown.
    if (isCurrentPage()) {
      getWizardDialog().updateTitleArea();
    }
  }

  /**
   * Returns the description for this page.
   * @return the description, initially <code>null</code>.
   */
  public String getDescription() {
    return mDescription;
  }

  /**
   * Sets the message to be shown instead of a description. This allows custom messages and
   * information, warning and/or error messages to be shown in the title area.
   * @see #setMessage(String,int)
   */
  public void setMessage(String message) {
    setMessage(message, NONE);
  }

  /**
   * Sets the error message.
   * @see #setMessage(String,int)
   */
  public void setError(String errorMessage) {
    setMessage(errorMessage, ERROR);
  }

  /**
   * Sets the warning message.
   * @see #setMessage(String,int)
   */
  public void setWarning(String warningMessage) {
    setMessage(warningMessage, WARNING);
  }

  /**
   * Sets the message and message type. These are shown in the title area. Pass <code>null</code> to
   * show a description instead of a message (and NONE for the message type). The message type
   * determines the icon shown in the title area.
   * @param message to show
   * @param messageType the type <code>NONE</code>, <code>INFO</code>, <code>WARNING</code>, or
   * <code>ERROR</code>
   * @see WizardDialog#setMessage(String,int)
   */
  public void setMessage(String message, int messageType) {
    // The type is kept even for a null message, but the dialog then ignores it and shows the
    // description.
    mMessage = message;
    mMessageType = messageType;
    if (isCurrentPage()) {
      getWizardDialog().updateTitleArea();
    }
  }

  /**
   * Returns the message of this page.
   */
  public String getMessage() {
    return mMessage;
  }

  /**
   * Return the message type (NONE, INFO, WARNING, or ERROR).
   */
  public int getMessageType() {
    return mMessageType;
  }

  /**
   * Sets the completed status of this page. The default is <code>true</code>.
   */
  public void setPageComplete(boolean flag) {
    mIsPageComplete = flag;
    // Only the buttons are refreshed, since completeness affects Next and the default button but
    // not the title area.
    if (isCurrentPage()) {
      getWizardDialog().updateButtons();
    }
  }

  /**
   * Sets the title of this wizard page.
   */
  public void setTitle(String title) {
    mTitle = title;
    if (isCurrentPage()) {
      getWizardDialog().updateTitleArea();
    }
  }

  /**
   * Returns the title of this wizard page.
   * @return the title, which may be <code>null</code>.
   */
  public String getTitle() {
    return mTitle;
  }

  /**
   * Sets whether the component should use the preferred wizard size (default) or its own
   * preferred size.
   * @param yes true if this page should inherit its preferred size or false if the page size should
   * be determined within this page
   * @see WizardDialog
   */
  public void setInheritWizardPreferredSize(boolean yes) {
    mInheritWizardPreferredSize = yes;
  }

  /**
   * For providing a data transfer mechanism
   */
  public void setUserObject(Object obj) {
    // Held only by reference; the page itself never reads it.
    mUserObject = obj;
  }

  public Object getUserObject() {
    return mUserObject;
  }

  @Override
  public String toString() {
    // Same internal name as getName, so lists and logs show the logical identifier rather than the
    // title.
    return mName;
  }

  @Override
  public Dimension getPreferredSize(){
    // use the wizard's preferred page size when inheriting it and one is set
    Dimension dim = null;
    // The wizard's page dimension wins when inheriting; if it returns null, the panel's own
    // preferred size is used. WizardDialog grows the window from this value.
    if (mInheritWizardPreferredSize && getWizard() != null) {
      dim = getWizard().getPreferredPageDimension();
    }
    if (dim == null) {
      dim = super.getPreferredSize();
    }
    return dim;
  }
}
