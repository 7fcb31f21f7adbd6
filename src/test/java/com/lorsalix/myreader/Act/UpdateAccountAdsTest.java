/*
 * Drives the shelf's menu dialog and start-up prompts against the local server. The update check
 * offers a newer version and sets UI.SelfUpdate.ExistNewVersion, and the test also covers the
 * up-to-date and offline cases. The account row appears only while AccountManager has a display
 * name. The reader-sex screen comes once, before the last read book reopens. An ad placeholder row
 * is inserted at the position the settings give.
 */
package com.lorsalix.myreader.Act;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.lorsalix.myreader.Driver.AccountManager;
import com.lorsalix.myreader.Driver.AdManager2;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.TestSupport;
import com.lorsalix.myreader.util.AdCacheStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The update check, the account row, the select-sex prompt and the shelf's ad. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAccountAdsTest extends TestSupport
{
    private final AdCacheStore settings = AdCacheStore.getInstance();

    /**
     * Clicking the menu button shows the menu as the newest dialog, which is returned.
     */
    private static Dialog menu(ActBookShelf shelf)
    {
        shelf.findViewById(R.id.btnMenu).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void updateCheckOffersANewerVersionAndFlagsIt() throws Exception
    {
        ActBookShelf shelf = start(ActBookShelf.class);
        tap(menu(shelf), string(R.string.menu_update));
        assertTrue(ShadowToast.showedToast(string(R.string.toast_begin_update)));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The served version.properties offers version 1.1.
        assertEquals(string(R.string.dlg_new_version, "1.1"), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("http://localhost/myreader-1.1.apk", nextStarted().getDataString());
        // Accepting opens the apk link and sets the flag, which makes the notify dot visible once
        // the menu closes.
        assertTrue(settings.getBoolean("UI.SelfUpdate.ExistNewVersion", false));
        menu(shelf).dismiss();
        idle();
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.ivExistNotify).getVisibility());

        // Rewriting the served version to 1.0 makes the same check report the newest version and
        // clear the flag.
        Files.writeString(new File(data, "version.properties").toPath(), "versionCode=1\nversionName=1.0\nurl=x\n");
        tap(menu(shelf), string(R.string.menu_update));
        waitFor(() -> ShadowToast.showedToast(string(R.string.toast_newest_version)));
        assertFalse(settings.getBoolean("UI.SelfUpdate.ExistNewVersion", true));

        // With no active network the check stops with a toast at once, so no wait is needed.
        shadowOf((ConnectivityManager) shelf.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(menu(shelf), string(R.string.menu_update));
        assertEquals(string(R.string.toast_network_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountRowShowsTheSignedInNameAndOpensTheAccount()
    {
        ActBookShelf shelf = start(ActBookShelf.class);
        // displayName is set by reflection and reset in finally; once it is null, the menu has no
        // row with the name.
        setField(AccountManager.getInstance(), "displayName", "Reader");
        try
        {
            tap(menu(shelf), "Reader");
            Intent account = shadowOf(shelf).getNextStartedActivityForResult().intent;
            assertEquals(ActAccount.AccountAction.SHOW.code(), account.getIntExtra("FunctionState", -1));
        }
        finally
        {
            setField(AccountManager.getInstance(), "displayName", null);
        }
        assertNull(withText(menu(shelf).getWindow().getDecorView(), "Reader"));
    }

    @Test
    public void readerSexIsAskedOnceAndTheBookReopens()
    {
        addBook("Alpha", "Ann", 3, 0, "", null);
        // The last read book is recorded here; with no reader sex stored, the shelf asks for it
        // before reopening that book.
        settings.putString("UI.ReadBookName", "Alpha");
        settings.putString("UI.ReadBookAuthor", "Ann");
        ActBookShelf shelf = start(ActBookShelf.class);
        Intent ask = shadowOf(shelf).getNextStartedActivityForResult().intent;
        assertEquals(ActSelectSex.class.getName(), ask.getComponent().getClassName());
        while(nextStarted() != null);

        ActSelectSex select = Robolectric.buildActivity(ActSelectSex.class, ask).setup().get();
        // Choosing female finishes the screen with result code 1 and stores 1 under UI.ReaderSex.
        withText(select.getWindow().getDecorView(), string(R.string.label_sex_female)).performClick();
        assertTrue(select.isFinishing());
        assertEquals(1, shadowOf(select).getResultCode());
        assertEquals(1, settings.getInt("UI.ReaderSex", -1));
        // Handing the result back to the shelf reopens the recorded book.
        shadowOf(shelf).receiveResult(ask, 1, null);
        assertEquals("Alpha", nextStarted().getStringExtra("BookName"));

        // A second start opens the book directly and starts nothing else, so the prompt is not
        // asked again.
        start(ActBookShelf.class);
        assertEquals(ActBookRead.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(nextStarted());
    }

    @Test
    public void enabledAdShowsOnePlaceholderRowWhereScrollingReachesIt()
    {
        for(String name : new String[]{"A", "B", "C"})
            addBook(name, "X", 1, 0, "", null);
        ActBookShelf shelf = start(ActBookShelf.class);
        // Without an ad id the shelf has no adLoader and shows only the three book rows.
        assertNull(field(shelf, "adLoader"));
        assertEquals(3, rows((ListView) shelf.findViewById(R.id.lvBookList)).size());

        settings.putString("Ad.BookShelf.Id", "ad-1");
        // Position 2 puts the placeholder as the third row, which pushes C to the fourth.
        settings.putLong("Ad.BookShelf.Position", 2);
        ListView list = start(ActBookShelf.class).findViewById(R.id.lvBookList);
        waitFor(() -> rows(list).size() == 4);
        assertEquals(string(R.string.label_ad, "ad-1"), text(rows(list).get(2), R.id.tvAdText));
        ((AdManager2.AdSlotLoader) field(list.getContext(), "adLoader")).requestAdAt(2);
        idle();
        List<View> rows = rows(list);
        assertEquals(4, rows.size());
        assertEquals("C", text(rows.get(3), R.id.labelBookName));
    }
}
