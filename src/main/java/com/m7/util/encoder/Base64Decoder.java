/*
 * Decodes base-64 text with the MIME decoder of java.util.Base64, which skips characters outside
 * the alphabet such as line breaks.
 */
package com.m7.util.encoder;

import java.io.IOException;
import java.util.Base64;

/**
 * Bytes of a base-64 text written by Base64Encoder; line breaks are skipped.
 */
public class Base64Decoder
{
    public byte[] decodeBuffer(String text) throws IOException
    {
        try
        {
            return Base64.getMimeDecoder().decode(text);
        }
        catch (IllegalArgumentException e)
        {
            // Malformed input becomes an IOException that keeps only the message.
            throw new IOException(e.getMessage());
        }
    }
}
