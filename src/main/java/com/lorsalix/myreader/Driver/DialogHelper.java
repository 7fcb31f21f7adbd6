package com.lorsalix.myreader.Driver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lorsalix.myreader.Act.ActivityBase;
import com.lorsalix.myreader.ApiConfig;
import com.lorsalix.myreader.AppState;
import com.lorsalix.myreader.AppUtil;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.util.AdCacheStore;

public class DialogHelper
{
    /** The app's page in the store. */
    public static final String  STORE_URL   = "http://a.app.qq.com/o/simple.jsp?pkgname=com.lorsalix.myreader";

    /** Offers text (the app's name when null) and url, if any, to the apps that can send it. */
    public static void showShare(Activity activity, int titleRes, String text, String url)
    {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, (text != null ? text : activity.getString(R.string.app_name)) + (url != null ? " " + url : ""));
        activity.startActivity(Intent.createChooser(send, activity.getString(titleRes)));
    }

    /** Opens url, or the app's help page when url is null. */
    public static void openUrl(Activity activity, String url)
    {
        AppUtil.openUrl(activity, url != null ? url : "http://" + ApiConfig.apiBase + "res/help.html");
    }

    /** Suggests a break after long reading. */
    public static void showReadingNoticeDialog(ActivityBase activity)
    {
        showNotice(activity, R.string.dlg_notice_text_reading, null, null);
    }

    /** Invites the reader to the readers' group, at the join link that the server settings give. */
    public static void showQQGroupDialog(ActivityBase activity)
    {
        showNotice(activity, R.string.dlg_notice_text_qqgroup, AdCacheStore.getInstance().getString("Share.QQGroupUrl", ""), "Share.QQGroupCount");
    }

    /** Asks the reader to rate the app on its store page. */
    public static void showRateDialog(ActivityBase activity)
    {
        showNotice(activity, R.string.dlg_notice_text_rate, STORE_URL, "Share.RateCount");
    }

    /** Shows the text on the UI thread; OK opens url, if any. Each showing adds one to countKey. */
    private static void showNotice(final ActivityBase activity, final int textId, final String url, final String countKey)
    {
        activity.postToUi(new AppState.UiTask()
        {
            @Override
            public void execute()
            {
                final Dialog    dialog  = new Dialog(activity, R.style.DialogThemeDefault);
                View            layout  = LayoutInflater.from(activity).inflate(R.layout.dialog_notice_dangerous, null);
                ((TextView) layout.findViewById(R.id.tvNoticeText)).setText(textId);
                layout.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if(url != null)
                            AppUtil.openUrl(activity, url);
                        dialog.dismiss();
                    }
                });
                layout.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(layout);
                dialog.show();
                if(countKey != null)
                    AdCacheStore.getInstance().putLong(countKey, AdCacheStore.getInstance().getLong(countKey, 0) + 1);
            }
        });
    }
}
