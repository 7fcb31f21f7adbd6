/*
 * Declared order matters: Priority is compared by position, so HIGH runs first.
 */
package com.lorsalix.myreader.net;

public class HttpConst
{
    public enum State
    {
        SUCCESS,
        FAILED
    }

    public enum Priority
    {
        LOW,
        NORMAL,
        HIGH
    }
}
