package com.m7.wide.doceditor.form;

import com.m7.swing.resources.ResourceKeys;
import com.m7.wide.CoreResourceUtil;
import com.m7.wide.FormUIManager;
import com.m7.wide.PreferenceManager;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.CompoundSplitPanel;
import com.m7.wide.doceditor.ImageCache;

import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Utility for forms.
 */
public class FormUtil {

	private FormUtil() {}

	/**
	 * Gets the form icon URL.
	 * @return the form icon URL.
	 */
	public static String getFormIconUrl() {
		// bullet.gif must exist beside the resource base class, because getResource returns null
		// otherwise.
		String url = ResourceKeys.baseClass().getResource("bullet.gif").toString();
		return url;
	}

	/**
	 * Creates the form toolbar actions for switching between design/source.
	 * @param toolbar The toolbar where the actions should be added to.
	 * @param compoundSplitPanel The compound pane that should be updated when user selects one of the actions.
	 * @param key The preference key that will store user selected view.
	 */
	public static void createFormToolBarActions(final JToolBar toolbar,
		final CompoundSplitPanel compoundSplitPanel, final String key) {
		// A true value means design only, shown in container 1; false means design and source,
		// shown in container 0.
		PreferenceManager pm = WideEnv.getEnv().getPreferenceManager();
		boolean showDesignOnly = pm.getBoolean(key);
		FormUIManager uiManager = WideEnv.getEnv().getFormUIManager();
		
		Action action = new AbstractAction() {
			public void actionPerformed(ActionEvent ev) {
				// The choice is stored before switching, so the next toolbar built with this key
				// starts on the same view.
				WideEnv.getEnv().getPreferenceManager().setBoolean(key, false);
				compoundSplitPanel.setShowContainer(CompoundSplitPanel.SHOW_TOP_AND_BOTTOM);
			}
		};
		Image img = ImageCache.getImage(ImageCache.GLOBAL_OWNER, "design-source.gif",
			com.m7.wide.doceditor.resources.ResourceKeys.baseClass());
		JToggleButton button = new JToggleButton(new ImageIcon(img));
		button.setMargin(new Insets(1,1,1,1));
		button.setToolTipText(CoreResourceUtil.getInstance().getMessage(
			com.m7.wide.doceditor.resources.ResourceKeys.baseName(),
			"show.design.source"));
		button.setSelected(!showDesignOnly);
		button.addActionListener(action);
		uiManager.adapt(button);
		toolbar.add(button);
		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent ev) {
				WideEnv.getEnv().getPreferenceManager().setBoolean(key, true);
				compoundSplitPanel.setShowContainer(CompoundSplitPanel.SHOW_TOP_ONLY);
			}
		};
		img = ImageCache.getImage(ImageCache.GLOBAL_OWNER, "design-only.gif",
			com.m7.wide.doceditor.resources.ResourceKeys.baseClass());
		JToggleButton button2 = new JToggleButton(new ImageIcon(img));
		button2.setMargin(new Insets(1,1,1,1));
		button2.setToolTipText(CoreResourceUtil.getInstance().getMessage(
			com.m7.wide.doceditor.resources.ResourceKeys.baseName(),
			"show.design.only"));
		button2.setSelected(!showDesignOnly);
		button2.addActionListener(action);
		uiManager.adapt(button2);
		toolbar.add(button2);
		
		// Grouping makes the two toggles mutually exclusive.
		ButtonGroup bg = new ButtonGroup();
		bg.add(button);
		bg.add(button2);

		// Set the initial state once both buttons are grouped
		button.setSelected(!showDesignOnly);
		button2.setSelected(showDesignOnly);
		// setSelected fires no action listener, so the stored view has to be shown explicitly.
		compoundSplitPanel.setShowContainer(showDesignOnly ? CompoundSplitPanel.SHOW_TOP_ONLY : CompoundSplitPanel.SHOW_TOP_AND_BOTTOM);
	}
}
