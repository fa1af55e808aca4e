/*
 * Encodes bytes as MIME base-64 text, with CRLF breaks every 76 characters, which Base64Decoder
 * reads back.
 */
package com.m7.util.encoder;

import java.util.Base64;

/**
 * Base-64 text of a byte buffer, in lines of at most 76 characters.
 */
public class Base64Encoder
{
    public String encodeBuffer(byte[] buffer)
    {
        return Base64.getMimeEncoder().encodeToString(buffer);
    }
}
