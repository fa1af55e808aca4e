/*
 * A once-only WideEnv for tests run outside the IDE: install creates it on its first call, with
 * the working directory as base URL and a fresh temp folder as scratch space, and hands the same
 * instance back on every later call. Its factory methods supply a dialog manager that answers
 * false for every dialog, a form UI manager that loads no colours or fonts, and a preference
 * manager holding values in two in-memory maps.
 */
package com.m7.wide;

import com.m7.wide.dialog.DialogManager;
import com.m7.wide.dialog.SwingDialogManager;
import com.m7.wide.dialog.WideDialog;
import com.m7.wide.mldoc.Document;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The environment of the plain tests (there is one a JVM): the checkout is the base (its data/
 * folder), preferences live in memory, dialogs are never shown.
 */
public class TestWideEnv extends WideEnv {

	/**
	 * Set once by install, under the class lock, and kept for the life of the JVM.
	 */
	private static TestWideEnv sEnv;

	private File mScratchFolder;

	private TestWideEnv() throws MalformedURLException {
		// new File("") made absolute is the current working directory.
		super(new File("").getAbsoluteFile().toURI().toURL());
	}

	public static synchronized WideEnv install() throws IOException {
		if (sEnv == null) {
			sEnv = new TestWideEnv();
			// createTempFile reserves a unique name; deleting the file and making directories
			// under that name turns it into an empty folder.
			sEnv.mScratchFolder = File.createTempFile("scratch", "");
			sEnv.mScratchFolder.delete();
			sEnv.mScratchFolder.mkdirs();
		}
		return sEnv;
	}

	public String getHostIdeName() {
		return "test";
	}

	public File getScratchFolder() {
		return mScratchFolder;
	}

	protected DialogManager createDialogManager() {
		return new SwingDialogManager() {
			public boolean preShowDialog(WideDialog dialog) {
				return false;
			}
		};
	}

	/** Form panes get no colours or fonts of their own. */
	protected FormUIManager createFormUIManager() {
		return new FormUIManager() {
			protected void initializeColor() {
				mColorInitialized = true;
			}

			protected void initializeFont() {
				mFontInitialized = true;
			}
		};
	}

	protected PreferenceManager createPreferenceManager() {
		return new PreferenceManager() {
			private Map mValues = new HashMap();
			private Map mDefaults = new HashMap();

			// Nothing to save: preferences never leave these maps.
			public void savePreferences() {
			}

			public TextPreferences getTextPreferences() {
				return new TextPreferences() {
					public int getMaxLineLen() {
						return getInt("text.maxLineLen", 80);
					}

					public String getIndentStr() {
						return "  ";
					}

					public String getDefaultCharset(Document doc) {
						return "UTF-8";
					}
				};
			}

			public void setString(String name, String value) {
				mValues.put(name, value);
			}

			public void setDefault(String name, String value) {
				mDefaults.put(name, value);
			}

			public void removeProperty(String name) {
				mValues.remove(name);
			}

			public String getString(String name) {
				// A set value wins; a removed name falls back to its default, and a name with
				// neither gives null.
				return mValues.containsKey(name) ? (String)mValues.get(name) : (String)mDefaults.get(name);
			}

			public String getDefault(String name) {
				return (String)mDefaults.get(name);
			}
		};
	}
}
