/*
 * Builds the dialog's whole view at construction: one padded TextView per item, section by
 * section, with a spacer after each section, all in one vertical LinearLayout. Taps do not close
 * the dialog; the listener gets the dialog and can dismiss it.
 */
package com.lorsalix.myreader.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.R;

import java.util.ArrayList;

/**
 * A menu of text rows in sections. A tap on a row reports the row's id and text to the listener.
 */
public class MenuDialog extends Dialog
{
    public interface Listener
    {
        void onItemClick(Dialog dialog, int id, String text);
    }

    public static class Options
    {
        public Activity             activity;
        public Listener             listener;
        public int                  color;
        public ArrayList<Section>   sections    = new ArrayList<>();
    }

    public static class Section
    {
        public ArrayList<Item>      items       = new ArrayList<>();
    }

    public static class Item
    {
        /**
         * Reported to the listener on a tap, even when text overrides what is shown.
         */
        final int       textId;
        final String    text;
        final boolean   bold;
        /**
         * An ARGB color; -1 means the menu's color, so opaque white, which is also -1, cannot be
         * asked for per item.
         */
        final int       color;
        final boolean   badge;

        public Item(int textId, boolean bold)
        {
            this(textId, null, bold, -1, false);
        }

        public Item(int textId, boolean bold, int color)
        {
            this(textId, null, bold, color, false);
        }

        public Item(int textId, boolean bold, int color, boolean badge)
        {
            this(textId, null, bold, color, badge);
        }

        /** text, when given, is shown in place of textId's string; a color of -1 is the menu's. */
        public Item(int textId, String text, boolean bold, int color, boolean badge)
        {
            this.textId = textId;
            this.text   = text;
            this.bold   = bold;
            this.color  = color;
            this.badge  = badge;
        }
    }

    public MenuDialog(final Options options)
    {
        super(options.activity, R.style.DialogThemeDefault);
        LinearLayout layout = new LinearLayout(options.activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is 12 dp in pixels, truncated: at density 2.0 that is 24 px, and the spacer
        // below each section is half that, 12 px.
        int padding = (int) (12 * options.activity.getResources().getDisplayMetrics().density);
        for(Section section : options.sections)
        {
            for(final Item item : section.items)
            {
                final TextView row = new TextView(options.activity);
                row.setText(item.text != null ? item.text : options.activity.getString(item.textId));
                row.setTextColor(item.color != -1 ? item.color : options.color);
                row.setTypeface(null, item.bold ? Typeface.BOLD : Typeface.NORMAL);
                row.setPadding(padding, padding, padding, padding);
                if(item.badge)
                    row.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.shape_badge, 0);
                row.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Reports the text as shown, which is the resolved string when the item
                        // gave only textId.
                        options.listener.onItemClick(MenuDialog.this, item.textId, row.getText().toString());
                    }
                });
                layout.addView(row);
            }
            // A spacer is added after every section, the last one included, so the menu ends with
            // one.
            View divider = new View(options.activity);
            divider.setMinimumHeight(padding / 2);
            layout.addView(divider);
        }
        setContentView(layout);
    }
}
