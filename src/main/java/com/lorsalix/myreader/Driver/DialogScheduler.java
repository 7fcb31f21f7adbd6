/*
 * Decides when the app may pop up one of its prompt dialogs: a legitimacy notice, a reading
 * notice, a QQ group invite or a rate request. The decision rests on foreground state, accumulated
 * active time and counters kept in AdCacheStore. onActive and onInactive bracket each foreground
 * period: onActive records the start time and updates the per-day counters that can raise the QQ
 * group and rate flags, and onInactive adds the elapsed time to the stored total. checkShowDialogs
 * can be called repeatedly while active; it picks at most one pending dialog by priority and
 * starts a DelayedDialogThread that waits for a stable top activity before showing it.
 */
package com.lorsalix.myreader.Driver;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorsalix.myreader.Act.ActWelcome;
import com.lorsalix.myreader.Act.ActivityBase;
import com.lorsalix.myreader.Act.ContentActivity;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppState;
import com.lorsalix.myreader.AppUtil;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.util.AdCacheStore;
import com.lorsalix.myreader.util.Analytics;
import com.lorsalix.myreader.util.DelayedDialogThread;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class DialogScheduler {

    /**
     * Callback type for judging files; the base implementation rejects every file, so a subclass
     * must override accept to let any file through.
     */
    public static abstract class FileAcceptor
    {
        public boolean  accept      (File file)    { return false; }
    }

    /**
     * Shared static filter slot; it starts null, so any code reading it has to handle the case
     * where nothing was assigned.
     */
    public static FileAcceptor      fileFilter          = null;

    /**
     * Set by onActive and cleared by onInactive; checkShowDialogs does nothing while it is false.
     */
    private static AtomicBoolean    active              = new AtomicBoolean(false);
    /**
     * Start of the active time not yet added to UI.ActiveTimeAmount; onActive and checkShowDialogs
     * move it forward, so each stretch of foreground time is counted only once.
     */
    private static AtomicLong       activeStartTime     = new AtomicLong(System.currentTimeMillis());
    /**
     * Starts at -1, so the first checkShowDialogs call always passes the 30 second throttle,
     * because curTime - (-1) is far above 30000.
     */
    private static long             lastCheckTime       = -1;
    /**
     * Non-null while a delayed dialog thread is pending; every branch starts a new thread only
     * when this is null, and each thread sets it back to null as its last step.
     */
    private static DelayedDialogThread  dialogThread    = null;

    /**
     * Must run when the app comes to the foreground, before checkShowDialogs, because it resets
     * the active start time that later time accounting subtracts from.
     */
    public static void onActive()
    {
        active.set(true);
        activeStartTime.set(System.currentTimeMillis());
        // The rate and QQ group counters below are only updated when the share prompt is enabled;
        // otherwise only the active state and start time change.
        if( AppState.isSharePromptEnabled() )
        {
            AdCacheStore cache  = AdCacheStore.getInstance();

            // 检查是否需要显示Rate对话框
            int rateCount       = cache.getInt("Share.RateCount",0);
            boolean needShowRateDlg = cache.getBoolean("Share.NeedShowRateDlg", false);
            // Share.RateCount is read here and never written in this class; once it reaches 5, or
            // once a rate dialog is already pending, the daily check is skipped.
            if( rateCount < 5 && !needShowRateDlg ) {
                int shownCount = 0;  // 本日还弹出了几次
                int checkCount = 0;  // 本日检查过几次
                try {
                    // The stored record is "timestampMillis;checkCount;shownCount" for the day of
                    // its timestamp; an empty record skips parsing, so the finally block writes a
                    // fresh "now;1;0".
                    String str          = cache.getString("Share.ShowRateDlgInfo", "");
                    if (!TextUtils.isEmpty(str)) {
                        String[] strSplit = str.split(";");
                        Calendar oldTime = Calendar.getInstance();
                        oldTime.setTime(new Date(Long.parseLong(strSplit[0])));
                        Calendar nowTime = Calendar.getInstance();
                        nowTime.setTime(new Date(System.currentTimeMillis()));
                        // Counts only carry over when the stored timestamp falls on the same
                        // calendar year, month and day as now; any other date resets both counts
                        // to zero.
                        if (oldTime.get(Calendar.YEAR) == nowTime.get(Calendar.YEAR)
                                && oldTime.get(Calendar.MONTH) == nowTime.get(Calendar.MONTH)
                                && oldTime.get(Calendar.DAY_OF_MONTH) == nowTime.get(Calendar.DAY_OF_MONTH)) {
                            checkCount = Integer.parseInt(strSplit[1]);
                            shownCount = Integer.parseInt(strSplit[2]);

                            // Example: a stored "t;9;0" from today gives checkCount + 1 = 10, so
                            // if Share.EnableShowRateDlg is true the rate flag is raised and
                            // "now;10;1" is written; with shownCount at 1, no further request is
                            // raised that day.
                            if (checkCount + 1 >= 10 && shownCount < 1 && cache.getBoolean("Share.EnableShowRateDlg", false)) {
                                cache.putBoolean("Share.NeedShowRateDlg",true);

                                shownCount++;
                            }
                        } else {
                            checkCount = 0;
                            shownCount = 0;
                        }
                    }
                }
                catch (Exception e) {
                    // 解析失败时仍记录本次检查
                }
                finally {
                    // Runs whether parsing succeeded or not, so every onActive call is counted; if
                    // parsing failed partway, whatever counts were already parsed are written
                    // back.
                    cache.putString("Share.ShowRateDlgInfo",String.format("%d;%d;%d",System.currentTimeMillis(),checkCount + 1,shownCount));
                }
            }

            // 检查是否需要显示加入QQ群对话框
            int QQGroupCount = cache.getInt("Share.QQGroupCount", 0);
            boolean needShowQQGroupDlg = cache.getBoolean("Share.NeedShowQQGroupDlg", false);
            // Same daily scheme as the rate check, but capped by Share.QQGroupCount below 3 and
            // using its own record key.
            if (QQGroupCount < 3 && !needShowQQGroupDlg) {
                int shownCount = 0;  // 本日还弹出了几次
                int checkCount = 0;  // 本日检查过几次
                try {
                    String str = cache.getString("Share.ShowQQGroupDlgInfo", "");
                    if (!TextUtils.isEmpty(str)) {
                        String[] strSplit = str.split(";");
                        Calendar oldTime = Calendar.getInstance();
                        oldTime.setTime(new Date(Long.parseLong(strSplit[0])));
                        Calendar nowTime = Calendar.getInstance();
                        nowTime.setTime(new Date(System.currentTimeMillis()));
                        if (oldTime.get(Calendar.YEAR) == nowTime.get(Calendar.YEAR)
                                && oldTime.get(Calendar.MONTH) == nowTime.get(Calendar.MONTH)
                                && oldTime.get(Calendar.DAY_OF_MONTH) == nowTime.get(Calendar.DAY_OF_MONTH)) {
                            checkCount = Integer.parseInt(strSplit[1]);
                            shownCount = Integer.parseInt(strSplit[2]);

                            // The QQ group threshold is lower: the second check of the same day (a
                            // stored checkCount of 1) is enough to raise the flag, again at most
                            // once per day and only if Share.EnableShowQQGroupDlg is true.
                            if (checkCount + 1 >= 2 && shownCount < 1 && cache.getBoolean("Share.EnableShowQQGroupDlg", false)) {
                                cache.putBoolean("Share.NeedShowQQGroupDlg", true);

                                shownCount++;
                            }
                        } else {
                            checkCount = 0;
                            shownCount = 0;
                        }
                    }
                } catch (Exception e) {
                    // 解析失败时仍记录本次检查
                } finally {
                    // Always records this check with the current time, so a new day starts over at
                    // "now;1;0".
                    cache.putString("Share.ShowQQGroupDlgInfo", String.format("%d;%d;%d", System.currentTimeMillis(), checkCount + 1, shownCount));
                }
            }
        }
    }
    /**
     * Flushes the time since activeStartTime into UI.ActiveTimeAmount; together with the flush in
     * checkShowDialogs, the stored total grows by the whole foreground period.
     */
    public static void onInactive()
    {
        active.set(false);

        if( activeStartTime.get() != -1 )
        {
            // Example: if checkShowDialogs last reset the start 20 seconds ago, only those 20000
            // ms are added here, because earlier time was already flushed.
            long timeSubTotalActive = System.currentTimeMillis() - activeStartTime.get();
            // 累计活跃时长
            AdCacheStore cache  = AdCacheStore.getInstance();
            long timeTotalActive = cache.getLong("UI.ActiveTimeAmount", 0L);
            timeTotalActive += timeSubTotalActive;
            cache.putLong("UI.ActiveTimeAmount", timeTotalActive);
        }
    }

    public static boolean isActive()
    {
        return active.get();
    }

    /**
     * Picks at most one dialog per call, in this priority order: legitimacy notice, reading
     * notice, QQ group invite, rate request; the last three also require enough accumulated active
     * time.
     */
    public static void checkShowDialogs()
    {
        if( !active.get() )
            return ;

        long curTime = System.currentTimeMillis();
        // Throttle: calls within 30 seconds of the last accepted check return at once without
        // touching the stored active time.
        if( curTime - lastCheckTime <= 30000 )
            return ;
        lastCheckTime                           = curTime;

        // 累计活跃时长
        AdCacheStore cache      = AdCacheStore.getInstance();
        // Adds the unflushed active time to the stored total and then moves activeStartTime to
        // now, so the next flush starts from this point.
        long timeAmountActive   = cache.getLong("UI.ActiveTimeAmount", 0L) + ( curTime - activeStartTime.get() );
        cache.putLong("UI.ActiveTimeAmount", timeAmountActive);
        activeStartTime.set(curTime);

        // With no top activity there is nothing to attach a dialog to; the active time has still
        // been flushed above.
        ActivityBase            activity    = AppMain.getInstance().getTopActivity();
        if( activity == null )
            return ;

        // 是个盗版吗？
        if( cache.getBoolean("UI.NeedShowLegitimacyDlg", false) )
        {
            // The legitimacy notice takes priority over every other dialog and needs no minimum
            // active time; the method returns here even when a thread is already pending.
            if( dialogThread == null )
            {
                dialogThread = new DelayedDialogThread("DelayShowDialog") {
                    @Override
                    public void run()
                    {
                        // The thread waits up to 20 one-second sleeps for a top activity that is
                        // not ActWelcome and stays the same across checks.
                        int             waitTimes       = 20;
                        ActivityBase    act             = null;
                        int             stableCount     = 0;

                        // 等待前台Activity稳定后再弹出
                        while( true )
                        {
                            ActivityBase curAct         = AppMain.getInstance().getTopActivity();
                            if( curAct != null && !(curAct instanceof ActWelcome) )
                            {
                                // Example: the first sighting sets stableCount to 0, the next
                                // three identical sightings raise it to 3, and a fifth identical
                                // sighting breaks out, about four seconds after the first.
                                if( act == null )
                                {
                                    act         = curAct;
                                    stableCount = 0;
                                }
                                else if( act.hashCode() != curAct.hashCode() )
                                {
                                    act         = curAct;
                                    stableCount = 0;
                                }
                                else if( stableCount < 3 )
                                {
                                    ++stableCount;
                                }
                                else
                                {
                                    break;
                                }
                            }
                            try
                            {
                                // The sleep comes after each check, so a changing or missing top
                                // activity keeps the thread waiting until the budget runs out.
                                sleep(1000);
                            }
                            catch (Exception e)
                            {
                            }

                            // When the 20 tries are used up, whatever the top activity is at that
                            // moment is used, which may be null or ActWelcome.
                            if( --waitTimes <= 0 )
                            {
                                act = curAct;
                                break;
                            }
                        }

                        if( act != null )
                        {
                            // Dialog creation is posted to the UI thread because this code runs on
                            // the background DelayedDialogThread.
                            act.postToUi(new AppState.UiTask()
                            {
                                @Override
                                public void execute() {
                                    // The flag is cleared only when the dialog is actually being
                                    // built, so an attempt that ends with no activity leaves it
                                    // set for a later check.
                                    AdCacheStore.getInstance().putBoolean("UI.NeedShowLegitimacyDlg", false);
                                    // The dialog uses the top activity at execution time, which
                                    // can differ from the activity the wait loop settled on.
                                    final ActivityBase activity = AppMain.getInstance().getTopActivity();
                                    final Dialog dialog = new Dialog(activity, R.style.DialogThemeDefault);
                                    View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_notice_dangerous, null);
                                    TextView tvMsg = (TextView) layout.findViewById(R.id.tvNoticeText);
                                    tvMsg.setText(R.string.dlg_notice_text_spymodify);
                                    Button btnOk = (Button) layout.findViewById(R.id.btnOK);
                                    btnOk.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Analytics.getInstance().track("UI.Click.SpyModifiedNoticeDialog.OK");
                                            // OK logs the click, opens DialogHelper.STORE_URL and
                                            // closes the dialog; Cancel only logs and closes.
                                            AppUtil.openUrl(activity, DialogHelper.STORE_URL);
                                            dialog.dismiss();
                                        }
                                    });
                                    Button btnCancel = (Button) layout.findViewById(R.id.btnCancel);
                                    btnCancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Analytics.getInstance().track("UI.Click.SpyModifiedNoticeDialog.Cancel");
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.setContentView(layout);
                                    // With setCancelable(false) the back key and outside touches
                                    // do not close the dialog, so it closes only through its two
                                    // buttons.
                                    dialog.setCancelable(false);
                                    dialog.show();
                                }
                            });
                        }

                        // Clearing this field lets a later checkShowDialogs call start another
                        // delayed dialog.
                        dialogThread = null;
                    }
                };
                dialogThread.start();
            }
            return ;
        }

        // 累计活跃时长不足8H
        if( timeAmountActive <= 8 * 3600 * 1000 )
            return ;

        // 距上次弹出超过1H
        boolean hourPassedSinceLast = timeAmountActive - cache.getLong("UI.ShowNoticeDlgTime", 0L) > 3600 * 1000;
        // UI.ShowNoticeDlgTime holds the accumulated active time at the last shown notice, not a
        // clock time; with a stored 30000000 ms, the total must exceed 33600000 ms before another
        // notice.
        if( !hourPassedSinceLast )
            return ;

        // 正在阅读中，则在阅读页面显示弹出
        if( ContentActivity.class.isAssignableFrom(activity.getClass()) )
        {
            // In a reading screen, the reading notice wins over the QQ group and rate dialogs when
            // either reading flag is set.
            boolean readInDay   = cache.getBoolean("Share.ShowDlgReadInDay", false);
            boolean keepRead    = cache.getBoolean("Share.ShowDlgKeepRead", false);
            if( readInDay || keepRead )
            {
                // The reading branch returns below even if a thread is already pending, so the
                // share dialogs are not tried during this call.
                if( dialogThread == null )
                {
                    dialogThread = new DelayedDialogThread("DelayShowDialog")
                    {
                        @Override
                        public void run()
                        {
                            int             waitTimes       = 20;
                            ActivityBase    act             = null;
                            int             stableCount     = 0;

                            while( true )
                            {
                                ActivityBase curAct = AppMain.getInstance().getTopActivity();
                                if( curAct != null && !(curAct instanceof ActWelcome) )
                                {
                                    if( act == null )
                                    {
                                        act         = curAct;
                                        stableCount = 0;
                                    }
                                    else if( act.hashCode() != curAct.hashCode() )
                                    {
                                        act         = curAct;
                                        stableCount = 0;
                                    }
                                    else if( stableCount < 3 )
                                    {
                                        ++stableCount;
                                    }
                                    else
                                    {
                                        break;
                                    }
                                }
                                try
                                {
                                    sleep(1000);
                                }
                                catch (Exception e)
                                {

                                }

                                if( --waitTimes <= 0 )
                                {
                                    act = curAct;
                                    break;
                                }
                            }

                            // The reading notice is only shown if the activity settled on is still
                            // a reading screen; otherwise the flags stay set for a later check.
                            if( act != null && ContentActivity.class.isAssignableFrom(act.getClass()) )
                            {
                                AdCacheStore cache  = AdCacheStore.getInstance();
                                cache.putBoolean("Share.ShowDlgReadInDay",false);
                                cache.putBoolean("Share.ShowDlgKeepRead",false);
                                // Stores the active-time total captured when this check ran, which
                                // starts the one-hour gap for the next notice.
                                cache.putLong("UI.ShowNoticeDlgTime",timeAmountActive);
                                DialogHelper.showReadingNoticeDialog(act);
                            }

                            dialogThread = null;
                        }
                    };
                    dialogThread.start();
                }
                return ;
            }
        }

        // Everything after this point needs share prompts to be allowed; the legitimacy and
        // reading notices above are not affected.
        if( AppState.isSharePromptBlocked() )
            return ;

        // The QQ group invite is tried before the rate request; only one of them is scheduled per
        // call.
        if( cache.getBoolean("Share.NeedShowQQGroupDlg", false) )
        {
            if( dialogThread == null )
            {
                dialogThread = new DelayedDialogThread("DelayShowDialog") {
                    @Override
                    public void run()
                    {
                        int             waitTimes       = 20;
                        ActivityBase    act             = null;
                        int             stableCount     = 0;

                        while( true )
                        {
                            ActivityBase curAct         = AppMain.getInstance().getTopActivity();
                            if( curAct != null && !(curAct instanceof ActWelcome) )
                            {
                                if( act == null )
                                {
                                    act         = curAct;
                                    stableCount = 0;
                                }
                                else if( act.hashCode() != curAct.hashCode() )
                                {
                                    act         = curAct;
                                    stableCount = 0;
                                }
                                else if( stableCount < 3 )
                                {
                                    ++stableCount;
                                }
                                else
                                {
                                    break;
                                }
                            }
                            try
                            {
                                sleep(1000);
                            }
                            catch (Exception e)
                            {
                            }

                            if( --waitTimes <= 0 )
                            {
                                act = curAct;
                                break;
                            }
                        }

                        // If no activity was found, the flag stays set and the next accepted check
                        // tries again.
                        if( act != null )
                        {
                            AdCacheStore cache = AdCacheStore.getInstance();
                            cache.putBoolean("Share.NeedShowQQGroupDlg", false);
                            // Showing the QQ group invite also restarts the one-hour gap shared by
                            // all notices after the legitimacy one.
                            cache.putLong("UI.ShowNoticeDlgTime",timeAmountActive);
                            DialogHelper.showQQGroupDialog(act);
                        }

                        dialogThread = null;
                    }
                };
                dialogThread.start();
            }
        }
        else if( cache.getBoolean("Share.NeedShowRateDlg",false) )
        {
            // Like the QQ group branch, this only starts a thread when none is pending; a busy
            // thread means the rate request waits for a later check.
            if( dialogThread == null )
            {
                dialogThread = new DelayedDialogThread("DelayShowDialog") {
                    @Override
                    public void run()
                    {
                        int             waitTimes       = 20;
                        ActivityBase    act             = null;
                        int             stableCount     = 0;

                        while( true )
                        {
                            ActivityBase curAct         = AppMain.getInstance().getTopActivity();
                            if( curAct != null && !(curAct instanceof ActWelcome) )
                            {
                                if( act == null )
                                {
                                    act         = curAct;
                                    stableCount = 0;
                                }
                                else if( act.hashCode() != curAct.hashCode() )
                                {
                                    act         = curAct;
                                    stableCount = 0;
                                }
                                else if( stableCount < 3 )
                                {
                                    ++stableCount;
                                }
                                else
                                {
                                    break;
                                }
                            }
                            try
                            {
                                sleep(1000);
                            }
                            catch (Exception e)
                            {
                            }

                            if( --waitTimes <= 0 )
                            {
                                act = curAct;
                                break;
                            }
                        }

                        if( act != null )
                        {
                            AdCacheStore cache = AdCacheStore.getInstance();
                            // Clearing the flag lets onActive raise a new rate request on a later
                            // day, within the Share.RateCount limit.
                            cache.putBoolean("Share.NeedShowRateDlg", false);
                            cache.putLong("UI.ShowNoticeDlgTime",timeAmountActive);
                            DialogHelper.showRateDialog(act);
                        }

                        dialogThread = null;
                    }
                };
                dialogThread.start();
            }
        }
    }

}
