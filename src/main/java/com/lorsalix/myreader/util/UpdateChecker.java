/*
 * Checks the server for a newer app version and, when one exists, records that fact and offers a
 * download. check enqueues a single request on the app's HTTP dispatcher and does its work in the
 * callback. The callback splits the reply into lines and compares the first line with the
 * installed versionCode. When the server's number is higher, it sets the stored flag and
 * AppState.showUpdateTip, then posts a dialog to the provider's activity on that activity's UI
 * thread. Failures caught in the callback only show a toast, and only when tellResult is set.
 */
package com.lorsalix.myreader.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppState;
import com.lorsalix.myreader.AppUtil;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.net.HttpConst;
import com.lorsalix.myreader.net.HttpDispatcher;

import java.io.IOException;

/**
 * Asks the server for the newest version of the app. A newer one than this is flagged in the
 * setting "UI.SelfUpdate.ExistNewVersion" and offered on the provider's activity.
 */
public class UpdateChecker
{
    /**
     * Called when the reply arrives, not when the check starts, so it can return whichever
     * activity is current by then. A null return skips the dialog, but the flag and showUpdateTip
     * are still set.
     */
    public interface ActivityProvider
    {
        Activity getActivity();
    }

    /** tellResult: say so in a toast when this is the newest version or the check fails. */
    public void check(final ActivityProvider provider, final boolean tellResult)
    {
        AppMain.getInstance().getDispatcher().enqueue(new HttpDispatcher.Request("clientversion?fmt=ztext", true), new HttpDispatcher.Callback()
        {
            @Override
            public boolean onResult(HttpDispatcher.Request[] requests, int index, HttpConst.State state, int statusCode, byte[] data, boolean fromCache)
            {
                try
                {
                    if(state != HttpConst.State.SUCCESS)
                        throw new IOException("HTTP " + statusCode);
                    final String[]  lines   = AppUtil.toText(data).split("\n");
                    AppMain         app     = AppMain.getInstance();
                    // A server version equal to the installed one counts as newest. For example,
                    // server 42 against installed 42 sets no flag and at most shows the
                    // newest-version toast.
                    if(Integer.parseInt(lines[0].trim()) <= app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode)
                    {
                        if(tellResult)
                            AppState.showToast(R.string.toast_newest_version);
                        return false;
                    }
                    // Both the stored flag and AppState.showUpdateTip are set before any dialog,
                    // so the new version stays recorded even when no activity is available.
                    AdCacheStore.getInstance().putBoolean("UI.SelfUpdate.ExistNewVersion", true);
                    AppState.showUpdateTip  = true;
                    final Activity activity = provider.getActivity();
                    if(activity != null)
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                new AlertDialog.Builder(activity)
                                        .setMessage(activity.getString(R.string.dlg_new_version, lines[1]))
                                        .setPositiveButton(R.string.btn_download, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                AppUtil.openUrl(activity, lines[2]);
                                            }
                                        })
                                        .setNegativeButton(R.string.btn_cancel, null)
                                        .show();
                            }
                        });
                }
                catch(IOException | RuntimeException | PackageManager.NameNotFoundException e)
                {
                    // A non-success HTTP state, a non-numeric first line and a missing package
                    // record all end here, with at most a failure toast.
                    if(tellResult)
                        AppState.showToast(R.string.toast_update_failed);
                }
                return false;
            }
        }, false, false, false, 0, HttpConst.Priority.NORMAL);
    }
}
