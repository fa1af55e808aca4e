package com.m7.util;

import com.m7.wide.WideEnv;

import java.io.IOException;

/**
 * This class is used to invoke a web browser to load a URL.
 * 
 */
public class BrowserLauncher
{
    /**
     * Displays the given URL using a web browser.
     * 
     * @param url
     *            URL to display in a browser.
     * @throws IOException if no web browser could be launched.
     */
    public static void displayURL(String url) throws IOException
    {
        String browser = null;
        boolean windows = isWindowsPlatform();
        
        String browserCommand = WideEnv
                .getEnv()
                .getPreferenceManager()
                .getString("platform.browser.command");
        // An empty preference counts as unset. Every "${url}" in the configured command is
        // replaced with the URL.
        if (browserCommand != null && browserCommand.length() > 0)
            browser = StringUtil.strReplaceAll(browserCommand, "${url}", url);
        if (windows)
        {
            if (browser == null)
                browser = WIN_PATH + " " + WIN_FLAG + " " + url;
            // On Windows the process is started without waiting for it or checking its exit code.
            // Only an exception thrown by exec reaches the caller.
            Runtime.getRuntime().exec(browser);
        }
        else
        {
            if (browser != null)
            {
                // The configured command is not waited on, so any command that starts counts as
                // success. The built-in commands are tried only when it cannot be started.
                if (tryLinuxBrowser(browser, false))
                    return;
            }
            // Attempt to locate Netscape, first with an existing instance of
            // the program, and then with a new instance.
            browser = UNIX_PATH + " " + UNIX_FLAG + "(" + url + ")";
            // Only the remote call is waited on. A nonzero exit is taken to mean no running
            // instance, so a new instance is started next.
            if (tryLinuxBrowser(browser, true))
                return;
            browser = UNIX_PATH + " " + url;
            if (tryLinuxBrowser(browser, false))
                return;

            // Fall back to the htmlview launcher.
            browser = "htmlview " + url;
            if (tryLinuxBrowser(browser, false))
                return;
            
            // Reached only when every command tried above either failed to start or, for the
            // remote call, exited nonzero.
            throw new IOException("Could not locate a web browser.");
        }
    }

    /** Try to launch the given browser.
     * 
     * @param command  a command to launch a browser.
     * @param waitFor  determines whether to wait for the process to exit and
     * require a zero exit code.
     * 
     * @return true if command could be launched (and, when waiting, exited
     * with zero), false otherwise.
     */
    private static boolean tryLinuxBrowser(String command, boolean waitFor)
    {
        try
        {
            Process p = Runtime.getRuntime().exec(command);
            if (!waitFor)
                return true;
            else
            {
                int exit = p.waitFor();
                return exit == 0;
            }
        }
        catch (Throwable x)
        {
            // Any failure, including an interrupt while waiting, yields false so the caller moves
            // on to the next command.
            return false;
        }
    }

    public static boolean isWindowsPlatform()
    {
        String osName = System.getProperty("os.name");

        // Any os.name starting with "Windows" matches. A missing property counts as non-Windows.
        if (osName != null && osName.startsWith(WIN_ID))
            return true;
        return false;
     }

    private static final String WIN_ID = "Windows";
    private static final String WIN_PATH = "rundll32";
    private static final String WIN_FLAG = "url.dll,FileProtocolHandler";

    private static final String UNIX_PATH = "netscape";
    private static final String UNIX_FLAG = "-remote openURL";
}
