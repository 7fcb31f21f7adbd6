package com.lorsalix.myreader.Act;

import android.widget.LinearLayout;

/**
 * A content page, one that shows the books: the place where the reading notice may show.
 */
public class ContentActivity extends ActivityBase
{
    protected final String  name;
    protected LinearLayout  caption;

    public ContentActivity(String name)
    {
        this.name = name;
    }

    /** The page's caption bar. */
    public void setCaption(LinearLayout caption)
    {
        this.caption = caption;
    }
}
