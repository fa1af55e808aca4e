/*
 * Registrations live in two static maps of listener lists, one keyed by URL and one by lowercased
 * extension, all guarded by the class lock. fireFileChanged gathers the listeners of both maps
 * under that lock and calls them after releasing it, so a listener may track or remove listeners
 * while being told. Events reach it only once getFileListener() is added to the host;
 * FileChangeTracker also calls fireFileChanged directly.
 */
package com.m7.wide;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tells listeners when a file that they track (by URL, or by extension) is added (0), removed (1)
 * or changed (2). It hears of the changes through its file listener, which the environment adds
 * to the host's project manager.
 */
public class FileChangeNotifier {

    public interface ChangeListener {
        void fileChanged(URL url, int changeKind);
    }

    /**
     * A listener already in the key's list is not added again, so tracking twice still gives one
     * call.
     */
    public static synchronized void track(URL url, ChangeListener listener) {
        add(sFileListeners, getKey(url), listener);
    }

    /**
     * Removes only URL registrations; the list stays in the map, empty, after its last listener
     * goes.
     */
    public static synchronized void remove(URL url, ChangeListener listener) {
        List list = (List) sFileListeners.get(getKey(url));
        if (list != null)
            list.remove(listener);
    }

    /**
     * Tracks every file with the extension (without the dot), ignoring case.
     */
    public static synchronized void trackExtension(String extension, ChangeListener listener) {
        add(sExtensionListeners, extension.toLowerCase(), listener);
    }

    /**
     * The listener that hands the host's file events on to the tracking listeners.
     */
    public static EnvFileListener getFileListener() {
        return sFileListener;
    }

    /**
     * Tells the listeners of the file and of its extension that it changed.
     */
    static void fireFileChanged(File file, int changeKind) {
        List listeners = new ArrayList();
        synchronized (FileChangeNotifier.class) {
            // Looked up by absolute File, the same form getKey gives file URLs, so a tracked file
            // URL and the host's File meet on one key.
            List list = (List) sFileListeners.get(file.getAbsoluteFile());
            if (list != null)
                listeners.addAll(list);
            String name = file.getName();
            // The text after the last dot, lowercased: "Page.JSP" gives "jsp", and a name with no
            // dot gives the whole name, since lastIndexOf returns -1 and substring(0) keeps
            // everything ("Makefile" gives "makefile").
            list = (List) sExtensionListeners.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            if (list != null)
                listeners.addAll(list);
        }
        // The copied list is called outside the lock; with no listeners the URL is never built.
        if (listeners.isEmpty())
            return;
        try {
            // the form of the plug-in's own file URLs (no escapes), as tracked
            URL url = file.toURL();
            for (int i = 0; i < listeners.size(); i++)
                ((ChangeListener) listeners.get(i)).fileChanged(url, changeKind);
        }
        catch (MalformedURLException e) {
            // a file always has a URL
        }
    }

    /**
     * A file URL is tracked by its file, any other URL by its text.
     */
    private static Object getKey(URL url) {
        // A file URL such as file:/w/a.jsp maps to the absolute File /w/a.jsp, so it matches the
        // File keys that fireFileChanged looks up.
        if ("file".equals(url.getProtocol()))
            return new File(url.getFile()).getAbsoluteFile();
        return url.toString();
    }

    /**
     * Creates the key's list on first use.
     */
    private static void add(Map map, Object key, ChangeListener listener) {
        List list = (List) map.get(key);
        if (list == null) {
            list = new ArrayList();
            map.put(key, list);
        }
        if (!list.contains(listener))
            list.add(listener);
    }

    /**
     * Absolute File or URL text, mapped to a list of ChangeListener.
     */
    private static Map sFileListeners = new HashMap();
    /**
     * Lowercased extension without the dot, mapped to a list of ChangeListener.
     */
    private static Map sExtensionListeners = new HashMap();

    private static EnvFileListener sFileListener = new EnvFileListener() {
        public void fileAdded(FileEvent event) {
            fireFileChanged(event.getFile(), 0);
        }
        public void fileRemoved(FileEvent event) {
            fireFileChanged(event.getFile(), 1);
        }
        public void fileChanged(FileEvent event) {
            fireFileChanged(event.getFile(), 2);
        }
        public void fileMoved(FileEvent event) {
            // A move is reported as removal of the old path and then addition of the new one, in
            // that order.
            fireFileChanged(event.getFile(), 1);
            fireFileChanged(event.getMovedToLocation(), 0);
        }
    };
}
