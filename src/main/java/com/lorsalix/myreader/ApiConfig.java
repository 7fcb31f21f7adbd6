package com.lorsalix.myreader;

/**
 * Where the app's server is: host, port and base path, without the scheme. The system property
 * "myreader.apiBase" sets it; by default it is the book server stand-in on this machine.
 */
public class ApiConfig
{
    public static String apiBase = System.getProperty("myreader.apiBase", "localhost:8765/");
}
