/*
 * Configures logging once, when the class is first loaded, and then hands out commons-logging
 * loggers whose names all start with "m7.". One handler is shared by the "m7", "m7.exception" and
 * "m7.info" JDK loggers, and each of them stops passing records to its parents. The
 * "m7.log.properties" system property can then change the level of any "m7" category.
 */
package com.m7.wide;

import com.m7.util.DebugUtil;
import com.m7.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.logging.impl.LogFactoryImpl;

public abstract class LogMgr {
    private static LogFactory logFactory;
    
    static {
        initialize(); 
    }
    
    // Log factory that reports log4j as unavailable, so that JDK logging is used.
    public static class JDKLogFactory extends LogFactoryImpl {
        public boolean isLog4JAvailable() {
            return false;
        }
    }
    
    /**
     * A category such as "exception.unhandled" becomes "m7.exception.unhandled". With no override,
     * that logger takes its INFO level from "m7.exception".
     */
    public static Log getLog(String category) {
        String m7Identifier = "m7." + category;
        return logFactory.getInstance(m7Identifier);
	}
	
	public static Log getUnhandledExceptionLogger() {
        return getLog("exception.unhandled");
	}
	
	public static Log getInfoLogger() {
        return getLog("info");
	}
	
	private static final String M7_LOG_PROPERTY_NAME = "m7.log.properties";

	private static void initialize() {
	    logFactory = new JDKLogFactory();
	    
	    Handler handler = null;
	    
	    String logFile = System.getProperty("m7.log.file");
	    // A default log file is used only when no path is given, this is not a debug build and an
	    // environment is available.
	    if (logFile == null && !DebugUtil.isDebugBuild() && WideEnv.getEnv()!= null) {
            // "%g" is the FileHandler generation number, so files are named wstudio.0.log,
            // wstudio.1.log and so on.
            File f = new File(WideEnv.getEnv().getScratchFolder(), "wstudio.%g.log");
            logFile = f.getAbsolutePath();
        }
        if (logFile == null) {
            handler = new ConsoleHandler();
        } else {
            try {
                // Rotates over 5 files of up to 0x100000 bytes (1 MiB) each, and appends to
                // existing files rather than truncating them.
                handler = new FileHandler(logFile, 0x100000, 5, true);
            } catch (IOException ioe) {
                handler = new ConsoleHandler();
            } 
        }

        handler.setFormatter(new SimpleFormatter());
        // The handler accepts every level, so only the logger levels decide what is written.
        handler.setLevel(Level.ALL);

       
        String m7LogProperty = System.getProperty(M7_LOG_PROPERTY_NAME);
       
        // Default is no logging of the m7 log category.  
        Logger.getLogger("m7").setLevel(Level.OFF);
        Logger.getLogger("m7").addHandler(handler);
        // Without this, m7 records would also reach the root logger's handlers.
        Logger.getLogger("m7").setUseParentHandlers(false);
        
        // Default is to log exceptions at INFO level and above.
        Logger.getLogger("m7.exception").setLevel(Level.INFO);
        Logger.getLogger("m7.exception").addHandler(handler);
        Logger.getLogger("m7.exception").setUseParentHandlers(false);

        Logger.getLogger("m7.info").setLevel(Level.INFO);
        Logger.getLogger("m7.info").addHandler(handler);
        Logger.getLogger("m7.info").setUseParentHandlers(false);
       
        if (m7LogProperty != null) {
        	// Each key is a category suffix and each value is a level name.
        	Map map = StringUtil.strToMap(m7LogProperty, ':', ',');

            Iterator keys = map.keySet().iterator();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                String value = (String) map.get(key);
                
                // Log4j-style names are mapped to JDK levels. For example, "info" with "DEBUG"
                // sets "m7.info" to FINE.
                if ("DEBUG".equalsIgnoreCase(value)) {
                	value = "FINE";
                }
                
                if ("WARN".equalsIgnoreCase(value)) {
                    value = "WARNING";
                }
                
                if ("TRACE".equalsIgnoreCase(value)) {
                	value = "FINEST";
                }
                
                // The key "m7" sets the parent category itself rather than "m7.m7".
                if (key.equalsIgnoreCase("m7")) {
                	Logger.getLogger("m7").setLevel(Level.parse(value));
                } else {
                	Logger.getLogger("m7." + key).setLevel(Level.parse(value));
                }
            }

        }

    }
}
