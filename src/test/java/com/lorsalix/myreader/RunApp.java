/*
 * Follows each activity start from the launcher intent in turn. It sets up the started activity
 * and waits until it finishes or AppMain is no longer busy. A finishing activity's result goes
 * back to the last screen that stayed, and that screen becomes the top. After a short pause it
 * prints the top screen's visible view tree and any dialog that is showing.
 */
package com.lorsalix.myreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android does: AppMain, then the manifest's launcher, then each screen that
 * starts, against the book server stand-in on this machine; then prints the screen on top.
 * Run: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp
{
    @BeforeClass
    public static void server() throws Exception
    {
        // True keeps the settings file, so the start's settings request is answered as on a real
        // start.
        TestSupport.startServer(true);
    }

    @AfterClass
    public static void stop()
    {
        TestSupport.stopServer();
    }

    @Test
    public void run() throws Exception
    {
        Application app     = RuntimeEnvironment.getApplication();
        ActivityController<? extends Activity> top = null;
        Intent      next    = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while(next != null)
        {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            final Activity started = controller.get();
            // Both conditions end the wait, so screens that finish at once and screens that load
            // first are both handled.
            TestSupport.waitFor(() -> started.isFinishing() || !AppMain.getInstance().isBusy());
            if(!started.isFinishing())
                top = controller;
            else if(top != null)
                shadowOf(top.get()).receiveResult(next, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
            next = shadowOf(app).getNextStartedActivity();
        }
        // Gives background work and delayed prompts time to post to the main looper before the
        // idle runs them.
        Thread.sleep(1500);
        TestSupport.idle();

        System.out.println("== screen: " + top.get().getClass().getSimpleName());
        print(top.get().getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if(dialog != null && dialog.isShowing())
        {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
    }

    private static void print(View view, String indent)
    {
        // Hidden views and their whole subtrees are skipped.
        if(!view.isShown())
            return;
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        // Only views with an id or a text are printed. Indentation grows only under views with an
        // id, so containers without one add no nesting.
        if(!id.isEmpty() || view instanceof TextView)
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
        if(view instanceof ViewGroup)
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + (id.isEmpty() ? "" : "  "));
    }
}
