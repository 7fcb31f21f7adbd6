package com.lorsalix.myreader.Act;

import android.os.Bundle;
import android.widget.TextView;

import com.lorsalix.myreader.R;

/**
 * The account page. The sign-in service does not ship (see Driver/AccountManager), so it says
 * that nobody can sign in here.
 */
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

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(R.string.label_sign_in_unavailable);
        setContentView(text);
    }
}
