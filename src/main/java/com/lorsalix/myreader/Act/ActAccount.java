package com.lorsalix.myreader.Act;

public class ActAccount extends ActivityBase
{
    public enum AccountAction
    {
        SHOW,
        SIGN_IN;

        public int code()
        {
            return ordinal();
        }
    }
}
