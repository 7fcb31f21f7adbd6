/*
 * Opens ActBookShelf and finishes at once, so Back from the shelf does not return here.
 */
package com.lorsalix.myreader.Act;

import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens the bookshelf.
 */
public class ActWelcome extends ActivityBase
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, ActBookShelf.class));
        finish();
    }
}
