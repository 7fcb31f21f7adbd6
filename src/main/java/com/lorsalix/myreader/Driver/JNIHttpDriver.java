package com.lorsalix.myreader.Driver;

import okhttp3.OkHttpClient;

/**
 * Holds the one HTTP client that the app shares.
 */
public class JNIHttpDriver
{
    private static OkHttpClient client;

    public static synchronized OkHttpClient GetHttpClient()
    {
        if(client == null)
            client = new OkHttpClient();
        return client;
    }
}
