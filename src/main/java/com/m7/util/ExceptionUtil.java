package com.m7.util;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;

/**
 * Utility methods to extract more meaningful information from exceptions.
 */
public class ExceptionUtil
{
    // -------------------------------------------------------------------------
    // Public methods.

    
    /**
     * Returns the underlying exception by unwrapping invocation target and
     * remote exceptions.
     * 
     * @param ex  an exception which may wrap other exceptions.
     * 
     * @return the unwrapped exception.
     */
    public static Throwable getRealException(Throwable ex)
    {
        // Unwraps repeatedly, so a RemoteException inside an InvocationTargetException reduces to
        // the innermost exception. Any other type, or a wrapper with no nested exception, is
        // returned as is.
        while (true)
        {
            Throwable nestedEx = null;
            if (ex instanceof InvocationTargetException)
            {
                nestedEx = ((InvocationTargetException) ex).getTargetException();
            }
            // Use the "detail" field of RemoteException for the nested
            // exception.
            else if (ex instanceof RemoteException)
                nestedEx = ((RemoteException) ex).detail;
            if (nestedEx == null)
                return ex;
            ex = nestedEx;
        }
    }
    
    
    /**
     * Returns a meaningful message for an exception by following the causes.
     * 
     * @param ex  an exception which may contain causes.
     * 
     * @return message extracted from the exception.
     */
    public static String getExceptionMessage(Throwable ex)
    {
        // Only the first exception is unwrapped. After that, plain getCause links are followed,
        // and each link adds one line to the message.
        ex = getRealException(ex);
        StringBuffer message = new StringBuffer();
        do
        {
            String msg = ex.getMessage();
            // Falls back to toString so that an exception without a message still contributes its
            // class name.
            if (msg == null)
                msg = ex.toString();
            if (message.length() != 0)
                message.append('\n');
            message.append(msg);
            ex = ex.getCause();
        }
        while (ex != null);
        return message.toString();
    }
}
