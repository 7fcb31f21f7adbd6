package com.lorsalix.myreader.Act;

import android.app.Activity;

import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppState;
import com.lorsalix.myreader.Driver.DialogScheduler;

/**
 * The base of every screen: AppMain knows the resumed one, and DialogScheduler counts the time
 * that the app is in use and shows its prompts.
 */
public class ActivityBase extends Activity
{
    @Override
    protected void onResume()
    {
        super.onResume();
        AppMain.getInstance().setTopActivity(this);
        DialogScheduler.onActive();
        DialogScheduler.checkShowDialogs();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        DialogScheduler.onInactive();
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
