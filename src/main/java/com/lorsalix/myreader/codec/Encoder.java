/*
 * Buffers bytes in memory; toString can be called at any time and encodes everything written so
 * far.
 */
package com.lorsalix.myreader.codec;

import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Collects bytes and gives them back as Base64 text.
 */
public class Encoder
{
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public void write(byte[] buffer, int offset, int length)
    {
        data.write(buffer, offset, length);
    }

    @Override
    public String toString()
    {
        // NO_WRAP keeps the result on one line with no line breaks.
        return Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP);
    }
}
