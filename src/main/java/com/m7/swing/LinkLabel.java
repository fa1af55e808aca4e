/*
 * An abstract underlined label that behaves as a link. Two bits in mFlags record whether it is
 * linkable and whether the link is enabled. The label registers itself as its own mouse listener
 * only while both bits are set, and its colour shows the state: link colour, disabled grey, or
 * black when not linkable. A left click calls the subclass's linkActivated, and the cursor becomes
 * a hand while over a linkable label.
 */
package com.m7.swing;

import com.m7.util.ColorUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

//////////////////////////////////////////////////////////////////////
///
/**
 * This is a label which is shown as a link and responds to
 * link clicked events.
 *
 */
public abstract class LinkLabel
    extends UnderlineLabel
    implements MouseListener
{
    //////////////////////////////////////////////////
    //
    //  Constants
    //
    //////////////////////////////////////////////////

    private static final byte   LINKABLE_FLAG = 1;
    /**
     * mFlags starts with only the enabled bit set, so a new label counts as link-enabled but not
     * yet linkable.
     */
    private static final byte   ENABLED_FLAG  = 2;


    //////////////////////////////////////////////////
    //
    //  Fields
    //
    //////////////////////////////////////////////////

    private byte  mFlags  =  ENABLED_FLAG;



    //////////////////////////////////////////////////
    //
    //  Constructors
    //
    //////////////////////////////////////////////////

    public LinkLabel(String  text,Icon  icon)
    {
        this(text,icon,true);
    }

    public LinkLabel(String  text,Icon  icon,boolean  isLinkable)
    {
        super(text,icon);

        // Because the linkable bit starts clear, passing false returns early and leaves the
        // default foreground, while true sets the link colour and adds the listener.
        setLinkable(isLinkable);
    }


    //////////////////////////////////////////////////
    //
    //  Override Methods
    //
    //////////////////////////////////////////////////

    protected Color getLinkColor()
    {
        return ColorUtil.getColorByName("darkblue");
    }

    protected Color getHoverLinkColor()
    {
        return ColorUtil.getColorByName("darkred");
    }

    protected Color getDisabledColor()
    {
        return Color.GRAY;
    }


    /**
     * Whether label is clickable
     *
     * @param isLinkable
     */
    public void  setLinkable(boolean  isLinkable)
    {
        // Returning on no change keeps the label from being added as a mouse listener twice.
        if (isLinkable() == isLinkable)
            return;

        if (isLinkable)
            mFlags |=LINKABLE_FLAG;
        else
            mFlags &=~LINKABLE_FLAG;

        if (isLinkable)
            {
            setForeground(isLinkEnabled() ? getLinkColor() : getDisabledColor());

            if (isLinkEnabled())
                addMouseListener(this);
            }
        else
            {
            setForeground(Color.BLACK);

            removeMouseListener(this);
            }
    }

    public boolean  isLinkable()
    {
        return (mFlags & LINKABLE_FLAG) != 0;
    }

    /**
     * Set whether link is enabled
     *
     * @param isEnabled
     */
    public void  setLinkEnabled(boolean  isEnabled)
    {
        // Calls are ignored while the label is not linkable, so the enabled bit can only change on
        // a linkable label.
        if (!isLinkable() ||
            isLinkEnabled() == isEnabled)
            return;

        if (isEnabled)
            mFlags |=ENABLED_FLAG;
        else
            mFlags &=~ENABLED_FLAG;

        if (isEnabled)
            {
            setForeground(getLinkColor());

            addMouseListener(this);
            }
        else
            {
            setForeground(getDisabledColor());

            removeMouseListener(this);
            }
    }

    public boolean  isLinkEnabled()
    {
        return (mFlags & ENABLED_FLAG) != 0;
    }


    /**
     * The underline follows the linkable bit, not the enabled bit, so a disabled link is still
     * underlined.
     */
    protected boolean isUnderline()
    {
        return isLinkable();
    }

    /**
     * This does not call super.setEnabled, so enabling or disabling only affects the link state,
     * colour and mouse listener.
     */
    public void setEnabled(boolean  enabled)
    {
        setLinkEnabled(enabled);
    }

    abstract protected void linkActivated();

    public void  mouseClicked(MouseEvent e) {

        if (isLinkable() &&
            SwingUtilities.isLeftMouseButton(e)
           )
            {
            linkActivated();

            // Resets the colour after the subclass has handled the click.
            setForeground(getLinkColor());
            }
    }

    public void  mouseEntered (MouseEvent  e)
    {
        if (isLinkable())
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    public void  mouseExited(MouseEvent e)
    {
        if (isLinkable())
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    public void  mousePressed(MouseEvent e)
    {
    }

    public void  mouseReleased(MouseEvent e) {
    }
}
