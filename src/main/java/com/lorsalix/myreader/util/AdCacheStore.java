package com.lorsalix.myreader.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorsalix.myreader.AppMain;

/**
 * The app's settings. Every value is kept as text in AppMain's shared preferences and read back
 * as the type asked for, so a key the server sends as text can be read as a flag or a number.
 */
public class AdCacheStore
{
    private static final AdCacheStore  instance    = new AdCacheStore();

    public static AdCacheStore getInstance()
    {
        return instance;
    }

    private SharedPreferences prefs()
    {
        return AppMain.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public String getString(String key, String def)
    {
        return prefs().getString(key, def);
    }

    public boolean getBoolean(String key, boolean def)
    {
        String value = getString(key, null);
        return value == null ? def : Boolean.parseBoolean(value);
    }

    public int getInt(String key, int def)
    {
        return (int) getLong(key, def);
    }

    public long getLong(String key, long def)
    {
        try
        {
            return Long.parseLong(getString(key, null));
        }
        catch(NumberFormatException e)
        {
            return def;
        }
    }

    public void putString(String key, String value)
    {
        prefs().edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value)
    {
        putString(key, String.valueOf(value));
    }

    public void putLong(String key, long value)
    {
        putString(key, String.valueOf(value));
    }
}
