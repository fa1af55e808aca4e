/*
 * Read-only text widget that renders simple HTML as styled text with clickable links. setHtmlText
 * converts the HTML to plain text plus style ranges and keeps the anchor ranges. The mouse
 * listeners use those ranges to show a hand cursor over links. On a button-1 click that was not a
 * drag, they notify the registered hyperlink listeners with the link's href.
 */
package com.m7.wide.eclipse.license.html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

public class HtmlStyledText extends StyledText {
	private Cursor handCursor;
	private Cursor busyCursor;
	/**
	 * mouseDown is set by a button-1 press and cleared on release; dragEvent is set by a move
	 * while pressed, so the release that ends a drag is not taken as a click.
	 */
	private boolean mouseDown = false;
	private boolean dragEvent = false;
	/**
	 * Created lazily on first add; null means no listeners.
	 */
	private List fHyperlinkListeners;
	/**
	 * Anchor ranges from the last successful setHtmlText; null until HTML is set.
	 */
	private List fAnchorRanges;
	
	public HtmlStyledText(Composite parent, int style) {
		super(parent, style);
		final Cursor hand = new Cursor(parent.getDisplay(), SWT.CURSOR_HAND);
		final Cursor busy = new Cursor(parent.getDisplay(), SWT.CURSOR_WAIT);
		setHandCursor(hand);
		setBusyCursor(busy);
		// Cursors are freed when the enclosing shell is disposed, with the fields cleared first.
		getShell().addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
            	setHandCursor(null);
            	hand.dispose();
            	setBusyCursor(null);
            	busy.dispose();
            }
        });
		addListeners();
	}
	
    public void setHtmlText(String htmlText) {
        try {
            Color anchorForeground = JFaceColors.getHyperlinkText(getShell().getDisplay());
            TextPresentation presentation = new TextPresentation();
            // The reader yields the displayed text and records style ranges into presentation,
            // using the system hyperlink color for anchors.
            Html2TextReader reader = new Html2TextReader(new StringReader(htmlText), presentation, anchorForeground);
            BufferedReader bufferedReader = new BufferedReader(reader);
            char[] cbuf = new char[256];
            StringBuffer buf = new StringBuffer();
            int read = 0;
            // Drains the reader in 256-char chunks; the final read of -1 ends the loop without
            // appending.
            while (read != -1) {
                read = bufferedReader.read(cbuf, 0, 256);
                if (read != -1) {
                    buf.append(cbuf, 0, read);
                }
            }
            // Text is set before the ranges because the ranges refer to offsets in this new text.
            setText(buf.toString());
            fAnchorRanges = new ArrayList();
            for (Iterator iter = presentation.getAllStyleRangeIterator(); iter
                    .hasNext();) {
                StyleRange range = (StyleRange) iter.next();
                setStyleRange(range);
                if (range instanceof AnchorStyleRange) {
                    fAnchorRanges.add(range);
                }
            }
        } catch (IOException e) {
            // On a read failure the raw HTML is shown unstyled, and the anchor list from any
            // earlier call is kept.
            setText(htmlText);
        }
    }
	
    public void addHyperlinkListener(IHyperlinkListener listener) {
        if (fHyperlinkListeners == null) {
            fHyperlinkListeners = new ArrayList();
        }
        // Duplicates by equals are ignored, so each listener is notified once per click.
        if (!fHyperlinkListeners.contains(listener)) {
            fHyperlinkListeners.add(listener);
        }
    }
    
    public void removeHyperlinkListener(IHyperlinkListener listener) {
        if (fHyperlinkListeners != null) {
            fHyperlinkListeners.remove(listener);
        }
    }

    protected void linkClicked(String href) {
        if (fHyperlinkListeners != null) {
            for (int i = 0; i < fHyperlinkListeners.size(); i++) {
                IHyperlinkListener l = (IHyperlinkListener) fHyperlinkListeners
                .get(i);
                l.linkActivated(new HyperlinkEvent(this, href));
            }
        }
    }

	protected Cursor getBusyCursor() {
		return busyCursor;
	}

	protected void setBusyCursor(Cursor busyCursor) {
		this.busyCursor = busyCursor;
	}

	protected Cursor getHandCursor() {
		return handCursor;
	}

	protected void setHandCursor(Cursor handCursor) {
		this.handCursor = handCursor;
	}  
	
	private boolean isLinkAt(int offset) {
		// no HTML text set yet, so there are no links
		if (fAnchorRanges == null)
			return false;
		int n = fAnchorRanges.size();
		for (int i = 0; i < n; i++) {
			AnchorStyleRange range = (AnchorStyleRange) fAnchorRanges.get(i);
			// The end test is inclusive: with start 10 and length 5, offsets 10 through 15 match,
			// so the caret just after a link's last character still counts.
			if (range.start <= offset && offset <= range.start+range.length)
				return true;
		}
		return false;
	}
	
	private String getLinkAt(int offset) {
		int n = fAnchorRanges.size();
		for (int i = 0; i < n; i++) {
			AnchorStyleRange range = (AnchorStyleRange) fAnchorRanges.get(i);
			if (range.start <= offset && offset <= range.start+range.length)
				return range.getHref();
		}
		return null;
	}
	
	/**
	 * Returns the first style range that wholly contains the current selection; after a link click
	 * this is the range that gets selected.
	 */
	protected StyleRange getCurrentRange() {
		StyleRange[] ranges = getStyleRanges();
		int currentSelectionEnd = getSelection().y;
		int currentSelectionStart = getSelection().x;
		for (int i = 0; i < ranges.length; i++){
			if (currentSelectionStart >= ranges[i].start && currentSelectionEnd <= ranges[i].start + ranges[i].length){
				return ranges[i];
			}
		}
		return null;
	}	
	
	private void addListeners() {
		addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				if (e.button != 1) return;
				mouseDown = true;
			}
			public void mouseUp(MouseEvent e) {
				// Only button 1 completes a click.
				if (e.button != 1) return;
				mouseDown = false;
				StyledText text = (StyledText) e.widget;
				// The caret offset, not the pointer position, decides which link was clicked.
				int offset = text.getCaretOffset();
				// A release that ends a drag only restores the hand cursor over a link and fires
				// no event.
				if(dragEvent) {
					dragEvent = false;
					if(isLinkAt(offset)) {
						text.setCursor(handCursor);
					}
				} else {
					if(isLinkAt(offset)) {
						text.setCursor(busyCursor);
						String link = getLinkAt(offset);
						StyleRange selectionRange = getCurrentRange();
						// Selects the whole link range before the listeners are notified.
						text.setSelectionRange(selectionRange.start, selectionRange.length);
						text.setCursor(null);
						linkClicked(link);
					}													
				}			
			}
		});
		addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent e) {				
				// While pressed, the first move clears the cursor and marks a drag; later moves do
				// nothing more.
				if(mouseDown) {
					if(!dragEvent) {
						StyledText text = (StyledText) e.widget;
						text.setCursor(null);
					}
					dragEvent = true;
					return;									
				} else {
					StyledText text = (StyledText) e.widget;
					int offset = -1;
					try {
						// getOffsetAtLocation throws when the point lies beyond the text, and the
						// -1 default then clears the cursor.
						offset = text.getOffsetAtLocation(new Point(e.x, e.y));
					} catch (IllegalArgumentException ex) {}	
					if(offset == -1) {
						text.setCursor(null);
					} else {
						if(isLinkAt(offset)) {
							text.setCursor(handCursor);
						} else {
							text.setCursor(null);
						}
					}
				}			
			}
		});		
	}
}
