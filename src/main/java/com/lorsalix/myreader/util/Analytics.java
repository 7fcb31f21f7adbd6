package com.lorsalix.myreader.util;

import android.util.Log;

/**
 * Stand-in for the analytics service: no such service ships, so each event goes to the log.
 */
public class Analytics
{
    private static final Analytics  instance    = new Analytics();

    public static Analytics getInstance()
    {
        return instance;
    }

    public void track(String event)
    {
        Log.i("MyReader.Analytics", event);
    }
}
