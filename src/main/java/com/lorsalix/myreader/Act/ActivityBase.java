package com.lorsalix.myreader.Act;

import android.app.Activity;

import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppState;

/**
 * The base of every screen: AppMain knows the resumed one.
 */
public class ActivityBase extends Activity
{
    @Override
    protected void onResume()
    {
        super.onResume();
        AppMain.getInstance().setTopActivity(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if(AppMain.getInstance().getTopActivity() == this)
            AppMain.getInstance().setTopActivity(null);
    }

    public void postToUi(final AppState.UiTask task)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                task.execute();
            }
        });
    }
}
