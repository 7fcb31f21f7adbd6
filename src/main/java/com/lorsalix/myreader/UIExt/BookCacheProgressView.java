/*
 * Shows a book's chapter cache progress as text and polls AppMain for it every 500 ms. The
 * setters, attaching to a window and each poll all run showProgress, which reschedules itself
 * until the view is detached.
 */
package com.lorsalix.myreader.UIExt;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorsalix.myreader.AppMain;

/**
 * Shows "done/total" chapters while the book is caching, and nothing otherwise. It looks again
 * every half second while it is on screen.
 */
public class BookCacheProgressView extends TextView
{
    private String          bookName;
    private String          bookAuthor;
    private final Runnable  update  = new Runnable()
    {
        @Override
        public void run()
        {
            showProgress();
        }
    };

    public BookCacheProgressView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setBookName(String name)
    {
        bookName = name;
        showProgress();
    }

    public void setBookAuthor(String author)
    {
        bookAuthor = author;
        showProgress();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        showProgress();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        removeCallbacks(update);
        super.onDetachedFromWindow();
    }

    private void showProgress()
    {
        // Dropping the pending run first leaves at most one update queued, however often
        // showProgress is called.
        removeCallbacks(update);
        int[] progress = AppMain.getInstance().getCacheProgress(bookName, bookAuthor);
        setVisibility(progress == null ? GONE : VISIBLE);
        if(progress != null)
            setText(progress[0] + "/" + progress[1]);
        postDelayed(update, 500);
    }
}
