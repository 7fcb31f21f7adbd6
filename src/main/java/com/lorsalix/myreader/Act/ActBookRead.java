package com.lorsalix.myreader.Act;

import android.os.Bundle;

import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.util.AdCacheStore;

/**
 * The reading page. Opening a book records it as the book being read, at the chapter asked for.
 */
public class ActBookRead extends ContentActivity
{
    public ActBookRead()
    {
        super(ActBookRead.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String name     = getIntent().getStringExtra("BookName");
        String author   = getIntent().getStringExtra("BookAuthor");
        AdCacheStore.getInstance().putString("UI.ReadBookName", name);
        AdCacheStore.getInstance().putString("UI.ReadBookAuthor", author);
        AppMain.getInstance().saveRecord(name, author, getIntent().getIntExtra("ChapterIndex", 0), null);
    }
}
