/*
 * Adds one key and its value to a resource bundle chosen in the resource panel. actionPerformed
 * reads the panel's base name and localizer plug-in type, and finds the bundle's .properties file
 * without a locale suffix through the document's localizer. It then asks the user for the key and
 * value, appends the entry to the file's text, writes the file back through the environment, and
 * finally selects the new key in the panel. Nothing happens when the panel has no selection, the
 * file is not found, the dialog is cancelled or the key is blank.
 */
package com.m7.wide.jstudio.bind;

import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.webapp.Localizer;

import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.GridLayout;
import javax.swing.JLabel;

/**
 * Adds a key (with its value) to the default-locale file of the bundle selected in a
 * ResourcePanel, then selects the new key there.
 */
public class NewResourceKeyAction extends AbstractAction
{
   private ResourcePanel mPanel;

   public NewResourceKeyAction(ResourcePanel panel)
   {
      // The action's label comes from the resource bundle, under the same key as the dialog title.
      super(getMessage("bind.resource.newKey"));
      mPanel = panel;
   }

   private static String getMessage(String key)
   {
      return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), key);
   }

   public void actionPerformed(ActionEvent e)
   {
      String basename = mPanel.getBasename();
      String pluginType = mPanel.getLocalizerPluginType();
      if (basename == null || pluginType == null)
         return;
      Localizer localizer = mPanel.getDocument().getCompoundLocalizer().getLocalizerByPluginType(pluginType);
      File file = getDefaultBundleFile(localizer, basename);
      if (file == null)
         return;

      JTextField keyField = new JTextField(20);
      JTextField valueField = new JTextField(20);
      JPanel fields = new JPanel(new GridLayout(2, 2, 5, 5));
      fields.add(new JLabel(getMessage("bind.resource.newKey.key")));
      fields.add(keyField);
      fields.add(new JLabel(getMessage("bind.resource.newKey.value")));
      fields.add(valueField);
      int result = JOptionPane.showConfirmDialog(mPanel, fields, getMessage("bind.resource.newKey"),
         JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
      // Only the key is trimmed. Leading spaces in the value reach Properties.store, which escapes
      // the first one so that it survives reading.
      String key = keyField.getText().trim();
      if (result != JOptionPane.OK_OPTION || key.length() == 0)
         return;

      try
      {
         // Properties writes the entry with the escapes its reader expects; its comment lines
         // (the date) are dropped.
         Properties entry = new Properties();
         entry.setProperty(key, valueField.getText());
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         entry.store(out, null);
         // The whole file is read as ISO-8859-1, which maps every byte to one character, so
         // writing it back in the same charset leaves the existing bytes unchanged.
         StringBuffer content = new StringBuffer(new String(com.m7.util.FileUtil.readFile(file), "ISO-8859-1"));
         // This makes the new entry start on its own line; a file ending in "a=1" without a
         // newline would otherwise become "a=1b=2".
         if (content.length() > 0 && content.charAt(content.length() - 1) != '\n')
            content.append('\n');
         // store ends lines with the platform separator, so after the split on "\n" a trailing
         // "\r" may remain, and trim removes it.
         String[] lines = new String(out.toByteArray(), "ISO-8859-1").split("\n");
         for (int i = 0; i < lines.length; i++)
         {
            // The lines starting with "#" are the date comment; only the key=value line is
            // appended.
            if (!lines[i].startsWith("#"))
               content.append(lines[i].trim()).append('\n');
         }
         WideEnv.getEnv().setFileContent(file, new ByteArrayInputStream(content.toString().getBytes("ISO-8859-1")));
      }
      catch (IOException ex)
      {
         // On a read or write failure the error is logged and the panel keeps its old selection.
         LogMgr.getUnhandledExceptionLogger().error("NewResourceKeyAction.actionPerformed", ex);
         return;
      }
      // The new key is selected only after the file was written.
      mPanel.setBasenameKey(basename, key, pluginType);
   }

   /**
    * The bundle's .properties file without a locale suffix, or null.
    */
   private static File getDefaultBundleFile(Localizer localizer, String basename)
   {
      // For example, "app.res.Messages" gives "Messages" followed by "." and the extension. A base
      // name without a dot is used whole, because lastIndexOf gives -1.
      String name = basename.substring(basename.lastIndexOf('.') + 1) + "." + Localizer.PROPERTIES_EXTENSION;
      Iterator iter = localizer.getBundleUrls(basename,
         Collections.singleton(Localizer.PROPERTIES_EXTENSION)).iterator();
      while (iter.hasNext())
      {
         File file = UrlUtil.getUrlFile((URL)iter.next());
         // Locale files such as Messages_fr have a different name and are skipped. URLs that map
         // to no local file are skipped as well, and the first match wins.
         if (file != null && file.getName().equals(name))
            return file;
      }
      return null;
   }
}
