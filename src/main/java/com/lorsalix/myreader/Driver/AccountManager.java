package com.lorsalix.myreader.Driver;

/**
 * Stand-in for the sign-in service, which does not ship: nobody is ever signed in here.
 */
public class AccountManager
{
    private static final AccountManager instance    = new AccountManager();

    String  displayName;

    public static AccountManager getInstance()
    {
        return instance;
    }

    public boolean isLoggedIn()
    {
        return displayName != null;
    }

    public String getDisplayName()
    {
        return displayName;
    }
}
