package com.lorsalix.myreader.util;

/**
 * A named background thread for work that posts its result, such as a dialog, to the UI later.
 */
public class DelayedDialogThread extends Thread
{
    public DelayedDialogThread(String name)
    {
        super(name);
    }
}
