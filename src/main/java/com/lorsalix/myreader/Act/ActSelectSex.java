/*
 * Shows one button for each label; a tap stores that button's index as the reader's sex, marks the
 * prompt done under a key ending in AppState.userSexKey, returns result 1 and closes.
 */
package com.lorsalix.myreader.Act;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lorsalix.myreader.AppState;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.util.AdCacheStore;

/**
 * Asks the reader's sex once, stores the choice and returns 1.
 */
public class ActSelectSex extends ActivityBase
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int[] labels = {R.string.label_sex_male, R.string.label_sex_female};
        for(int i = 0; i < labels.length; i++)
        {
            // Each listener captures its own final copy of the index: 0 for the first label and 1
            // for the second.
            final int   sex     = i;
            Button      button  = new Button(this);
            button.setText(labels[i]);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AdCacheStore.getInstance().putLong("UI.ReaderSex", sex);
                    // The suffix ties this done flag to the current AppState.userSexKey.
                    AdCacheStore.getInstance().putBoolean("UI.ShowSelectSexAct" + AppState.userSexKey, true);
                    setResult(1);
                    finish();
                }
            });
            layout.addView(button);
        }
        setContentView(layout);
    }
}
