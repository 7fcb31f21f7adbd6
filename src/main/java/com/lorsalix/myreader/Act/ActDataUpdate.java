/*
 * Shows a downloading label while AppMain.updateLibrary runs; when that finishes, the UI thread
 * either shows a failure toast or sets result 102, then closes the screen.
 */
package com.lorsalix.myreader.Act;

import android.os.Bundle;
import android.util.Pair;
import android.widget.TextView;

import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppState;
import com.lorsalix.myreader.R;

import java.util.ArrayList;

/**
 * Downloads the book library, then returns 102 so that the shelf starts again; a failed download
 * says so and leaves the app limited.
 */
public class ActDataUpdate extends ActivityBase
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(R.string.label_library_downloading);
        setContentView(text);

        AppMain.getInstance().updateLibrary(new AppMain.UpdateCallback()
        {
            // Left empty because updateLibrary only ever calls onDone.
            @Override
            public void onItem(ArrayList<Pair<String, String>> newChapters)
            {
            }

            @Override
            public void onDone()
            {
                // postToUi moves the closing steps onto the UI thread through runOnUiThread.
                postToUi(new AppState.UiTask()
                {
                    @Override
                    public void execute()
                    {
                        // isLimited turns false only after a library download stores
                        // Data.LibraryReady; while it is true no result is set, so the caller gets
                        // the Activity default RESULT_CANCELED.
                        if(AppMain.getInstance().isLimited())
                            AppState.showToast(R.string.toast_library_download_failed);
                        else
                            setResult(102);
                        finish();
                    }
                });
            }
        });
    }
}
