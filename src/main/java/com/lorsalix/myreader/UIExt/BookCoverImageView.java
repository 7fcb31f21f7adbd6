/*
 * An ImageView that can hand back the bitmap it shows.
 */
package com.lorsalix.myreader.UIExt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BookCoverImageView extends ImageView
{
    public BookCoverImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /** The bitmap shown, or null when no bitmap is shown. */
    public Bitmap getImageBitmap()
    {
        // instanceof is false both for no drawable and for any drawable that is not a
        // BitmapDrawable, so both give null.
        return getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) getDrawable()).getBitmap() : null;
    }
}
