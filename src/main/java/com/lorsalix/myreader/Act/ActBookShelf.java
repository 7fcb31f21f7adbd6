/*
 * Runs the app's home screen: a pull-to-refresh list of the user's saved books with ad rows mixed
 * in, and a second tab of recommended categories downloaded as a JSON resource. onResume and the
 * broadcast receivers call reloadBooks, which sorts the books from AppMain and passes them to
 * BookListAdapter.setBooks. setBooks rebuilds the shared items list of BookItem and ad objects,
 * and getView, the toolbar handlers and exitEditMode all walk that list. The editMode flag decides
 * whether a tap on a row opens the book or toggles its selection for a batch cache or delete.
 * Background work (shelf refresh, category download, cover loading, deletes) runs off the UI
 * thread and returns its results through postToUi.
 */
package com.lorsalix.myreader.Act;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.lorsalix.myreader.ApiConfig;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppState;
import com.lorsalix.myreader.AppUtil;
import com.lorsalix.myreader.Driver.AccountManager;
import com.lorsalix.myreader.Driver.AdManager2;
import com.lorsalix.myreader.Driver.DialogHelper;
import com.lorsalix.myreader.Driver.JNIHttpDriver;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.UIExt.BookCacheProgressView;
import com.lorsalix.myreader.UIExt.BookCoverImageView;
import com.lorsalix.myreader.UIExt.PullToRefreshListView;
import com.lorsalix.myreader.codec.Encoder;
import com.lorsalix.myreader.dialog.MenuDialog;
import com.lorsalix.myreader.net.HttpConst;
import com.lorsalix.myreader.net.HttpDispatcher;
import com.lorsalix.myreader.util.AdCacheStore;
import com.lorsalix.myreader.util.Analytics;
import com.lorsalix.myreader.util.DelayedDialogThread;
import com.lorsalix.myreader.util.UpdateChecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ActBookShelf extends ContentActivity
{
    /**
     * Static, so one refresh thread is shared by every instance of this screen. The pull handler
     * starts a new thread only while this field is null, and the thread clears it in its finally
     * block when run returns.
     */
    static DelayedDialogThread      shelfRefreshThread;

    /**
     * Key-value store for the last-read book, the notice texts and the update flags; onCreate
     * takes it from AdCacheStore.getInstance.
     */
    private AdCacheStore            settings;
    private Button                  mineTab;
    private Button                  categoryTab;

    private  View                   tipsLayout;
    private  TextView               actionText;
    private  TextView               declareText;
    private  View                   closeView;

    /**
     * Backs the "mine" list. Its items list can hold both BookItem rows and AdManager2.AdItem
     * rows, so every loop over it checks the type before casting.
     */
    private BookListAdapter         bookAdapter;
    private CategoryAdapter         categoryAdapter;
    private EmptyAdapter            emptyAdapter;

    /**
     * Time of the last back press that only showed the exit toast. onKeyUp exits only when a
     * second press comes within one second of it.
     */
    private long                    lastBackPressTime;
    /**
     * Set to true once the category JSON downloads successfully; until then onResume calls
     * loadCategories on every resume.
     */
    private boolean                 recommendLoaded;
    /**
     * When true, a click on a book row toggles its selection, the row shows the selector icon and
     * has no long-click menu. enterEditMode sets it and exitEditMode clears it.
     */
    private boolean                 editMode;
    private BroadcastReceiver       cacheCompleteReceiver;
    private BroadcastReceiver       libUpdateReceiver;
    /**
     * Non-null while a category download is running. loadCategories checks it so that a second
     * download is not started, and the dispatcher's onFinish resets it.
     */
    private DelayedDialogThread     categoryLoadThread;
    /**
     * Set when loadCategories is called while a download is running, so that onFinish redraws the
     * category list once the download ends.
     */
    private boolean                 pendingCategoryRefresh;
    /**
     * Created on the first cover download from a direct URL and reused for every later one.
     */
    private OkHttpClient            httpClient;
    /**
     * Stays null when no ad in the book-page queue is enabled with an id, so every ad call in this
     * class first checks it for null.
     */
    private AdManager2.AdSlotLoader adLoader;

    public ActBookShelf()
    {
        super(ActBookShelf.class.getName());
    }

    /**
     * The three adapters are built before the limited-state return below. onResume still calls
     * loadCategories and reloadBooks in that state, so the adapters must already exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        settings        = AdCacheStore.getInstance();
        bookAdapter     = new BookListAdapter();
        categoryAdapter = new CategoryAdapter();
        emptyAdapter    = new EmptyAdapter();

        setContentView(R.layout.act_book_shelf);
        super.setCaption((LinearLayout) findViewById(R.id.caption));

        TextView  labelCaption = (TextView) findViewById(R.id.labelCaption);
        if(labelCaption != null)
            labelCaption.setText(getResources().getString(R.string.setting_next_my_read_history));


        // Shared by the app icon and the tablet flag label. Both open the About screen and leave
        // edit mode.
        View.OnClickListener fAboutClickLis = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Analytics.getInstance().track("UI.Click.ActBookShelf.Icon");

                Intent intent = new Intent(ActBookShelf.this, ActAbout.class);
                ActBookShelf.this.startActivity(intent);

                ActBookShelf.this.exitEditMode(true);
            }
        };
        View tvForPad = findViewById(R.id.tvForPadFlag);
        // The tablet label shows only when the device is flagged as a tablet and not as a phone.
        tvForPad.setVisibility((!AppState.isPhone && AppState.isTablet) ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnAppIcon).setOnClickListener(fAboutClickLis);
        tvForPad.setOnClickListener(fAboutClickLis);

        final AppMain       appMain = AppMain.getInstance();

        // In the limited state the screen starts ActDataUpdate for a result and skips the rest of
        // setup, including receiver registration and ad loading. The null checks in onDestroy and
        // onResume depend on this early return.
        if(appMain.isLimited())
        {
            startActivityForResult(new Intent(this, ActDataUpdate.class), 5);
            return;
        }

        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Analytics.getInstance().track("UI.Click.ActBookShelf.Search");

                Intent intent = new Intent(ActBookShelf.this, ActBookSearch.class);
                ActBookShelf.this.startActivity(intent);

                ActBookShelf.this.exitEditMode(true);
            }
        });
        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Analytics.getInstance().track("UI.Click.ActBookShelf.CaptionShareSoftware");

                DialogHelper.showShare(ActBookShelf.this, R.string.menu_share_software, null, null);
            }
        });
        findViewById(R.id.btnMenu).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showMenu();
            }
        });
        // A tap on the empty-shelf hint opens search, the same as the search button.
        findViewById(R.id.layoutEmptyShelf).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Analytics.getInstance().track("UI.Click.ActBookShelf.SearchByTips");

                Intent intent = new Intent(ActBookShelf.this, ActBookSearch.class);
                ActBookShelf.this.startActivity(intent);

                ActBookShelf.this.exitEditMode(true);
            }
        });

        final PullToRefreshListView bookListView = (PullToRefreshListView) findViewById(R.id.lvBookList);
        bookListView.setAdapter(bookAdapter);
        // Pull-to-refresh. When AppMain reports busy, the spinner closes at once. Otherwise a
        // background thread refreshes the books one at a time. If a refresh thread is already
        // running, this pull starts nothing and does not close the spinner here.
        bookListView.setonRefreshListener(new PullToRefreshListView.RefreshListener()
        {
            @Override
            public void onRefresh()
            {
                if(appMain.isBusy())
                    bookListView.completeRefresh();
                else if(shelfRefreshThread == null)
                {
                    shelfRefreshThread = new DelayedDialogThread("ThreadShelfRefresh")
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // The cutoff is two minutes before now (2 * 60 * 1000 = 120000
                                // ms). A book whose lastRefreshTime is later than this is skipped,
                                // so repeated pulls within two minutes do not refresh it again.
                                long                    twoMinutesBefore = System.currentTimeMillis() - 2 * 60 * 1000;

                                //移除2分钟内刚更新过的图书
                                List<AppState.Book> listOfBooks = appMain.getBooks(true, null);
                                // Walks backwards so that removing an entry does not shift the
                                // indices still to be visited.
                                for(int i = listOfBooks.size() - 1; i >= 0; i--)
                                {
                                    AppState.Book book = listOfBooks.get(i);
                                    if(book.lastRefreshTime > twoMinutesBefore)
                                        listOfBooks.remove(i);
                                }
                                // When nothing is left to refresh, the thread waits one second
                                // before closing the spinner. The toast appears only when
                                // AppUtil.checkNetwork(true) passes.
                                if(listOfBooks.isEmpty())
                                {
                                    try
                                    {
                                        sleep(1 * 1000);
                                    }
                                    catch(Exception e)
                                    {

                                    }

                                    postToUi(new AppState.UiTask()
                                    {
                                        @Override
                                        public void execute()
                                        {
                                            bookListView.completeRefresh();
                                            if(AppUtil.checkNetwork(true))
                                                AppState.showToast(R.string.toast_refresh_complete);
                                        }
                                    });
                                    return;
                                }

                                // Refreshes the books strictly one after another. Each link's
                                // onDone calls refreshBook on the head of its remaining list and
                                // passes a new link that holds the tail. For books A, B and C the
                                // calls are refreshBook(A) with [B, C], then refreshBook(B) with
                                // [C], then refreshBook(C) with []. The onDone for C finds an
                                // empty list, reloads the shelf and closes the spinner on the UI
                                // thread.
                                class RefreshChain implements AppMain.UpdateCallback
                                {
                                    List<AppState.Book>        items;
                                    /**
                                     * Per-chapter updates are ignored; the shelf is reloaded once,
                                     * at the end of the chain.
                                     */
                                    @Override
                                    public void onItem(ArrayList<Pair<String, String>> newChapters)
                                    {
                                    }

                                    @Override
                                    public void onDone()
                                    {
                                        // The link with an empty list is the last one in the
                                        // chain; only that link touches the UI.
                                        if(items == null || items.isEmpty())
                                        {
                                            ActBookShelf.this.postToUi(new AppState.UiTask()
                                            {
                                                @Override
                                                public void execute()
                                                {
                                                    ActBookShelf.this.reloadBooks();
                                                    bookListView.completeRefresh();
                                                    if(AppUtil.checkNetwork(true))
                                                        AppState.showToast(R.string.toast_refresh_complete);
                                                }
                                            });
                                            return;
                                        }

                                        RefreshChain    chain = new RefreshChain();
                                        chain.items = new ArrayList<>();
                                        for(int i = 1; i < items.size(); i++)
                                            chain.items.add(items.get(i));

                                        appMain.refreshBook(items.get(0), chain);
                                    }
                                }
                                // Starts the chain: the first book is refreshed now and the rest
                                // travel in the link's items list.
                                RefreshChain    chain = new RefreshChain();
                                chain.items = new ArrayList<>();
                                for(int i = 1; i < listOfBooks.size(); i++)
                                    chain.items.add(listOfBooks.get(i));

                                appMain.refreshBook(listOfBooks.get(0), chain);
                            }
                            finally
                            {
                                // Runs as soon as run returns, which is right after the first
                                // refreshBook call returns. From then on a new pull can start
                                // another thread.
                                shelfRefreshThread = null;
                            }
                        }
                    };
                    shelfRefreshThread.start();
                }
            }
        });
        // The category list starts hidden because the mine tab is selected by default.
        final ListView categoryView = (ListView) findViewById(R.id.lvBookLibItemList);
        categoryView.setAdapter(categoryAdapter);
        categoryView.setVisibility(View.GONE);

        tipsLayout = findViewById(R.id.layoutInfo);
        actionText = (TextView)findViewById(R.id.tvAction);
        declareText = (TextView)findViewById(R.id.tvDeclare);
        closeView = findViewById(R.id.vClose);

        mineTab = (Button) findViewById(R.id.btnMine);
        // Switches to the book list. Here the empty-shelf hint follows appMain.isBusy, while
        // setBooks sets it from the book count.
        mineTab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Analytics.getInstance().track("UI.Click.ActBookShelf.MineTab");

                bookListView.setVisibility(View.VISIBLE);
                categoryView.setVisibility(View.GONE);
                findViewById(R.id.layoutEmptyShelf).setVisibility(appMain.isBusy() ? View.VISIBLE : View.GONE);
                bookAdapter.notifyDataSetChanged();

                // The selected tab gets the theme's palette_colorTabSelected, with 0xffff8080 as
                // the fallback. The other tab gets the same RGB with its alpha forced to 0x66.
                TypedArray a = ActBookShelf.this.obtainStyledAttributes(R.styleable.palette);
                int color = a.getColor(R.styleable.palette_colorTabSelected, 0xffff8080);
                a.recycle();

                mineTab.setTextColor(color);
                // & binds tighter than |, so this keeps the RGB of color and sets its alpha to
                // 0x66. For example, 0xffff8080 becomes 0x66ff8080, about 40% opaque.
                categoryTab.setTextColor(0x00ffffff & color | 0x66000000);
            }
        });
        categoryTab = (Button) findViewById(R.id.btnCategory);
        // Switches to the category list, hides the empty-shelf hint, starts or redraws the
        // category load and leaves edit mode.
        categoryTab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Analytics.getInstance().track("UI.Click.ActBookShelf.CategoryTab");

                bookListView.setVisibility(View.GONE);
                categoryView.setVisibility(View.VISIBLE);
                ActBookShelf.this.findViewById(R.id.layoutEmptyShelf).setVisibility(View.GONE);
                categoryAdapter.notifyDataSetChanged();

                TypedArray a = ActBookShelf.this.obtainStyledAttributes(R.styleable.palette);
                int color = a.getColor(R.styleable.palette_colorTabSelected, 0xffff8080);
                a.recycle();

                mineTab.setTextColor(0x00ffffff & color | 0x66000000);
                categoryTab.setTextColor(color);

                loadCategories();

                exitEditMode(true);
            }
        });

        {
            // Sets the starting tab colours, the same ones a click on the mine tab applies.
            int         color;
            TypedArray a = obtainStyledAttributes(R.styleable.palette);
            color   = a.getColor(R.styleable.palette_colorTabSelected, 0xffff8080);
            a.recycle();

            mineTab.setTextColor(color);
            categoryTab.setTextColor(0x00ffffff & color | 0x66000000);
        }

        {
            // Selects or clears every book row at once. The direction comes from the label's
            // current text, so the label must stay in step with the selection; exitEditMode resets
            // it to the select-all text.
            findViewById(R.id.vToolSelectAll).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    TextView v                  = (TextView) findViewById(R.id.tvToolSelectAll);
                    String   currentSelectAll   = v.getText().toString();
                    // True when the label reads select-all, so this click selects every book;
                    // otherwise the click clears them all. The type check skips ad rows.
                    boolean  selectAll          = currentSelectAll.compareTo(appMain.getString(R.string.label_batch_select_all)) == 0;
                    Iterator it                 = bookAdapter.items.iterator();
                    while(it.hasNext())
                    {
                        Object object = it.next();
                        if(object instanceof BookItem)
                        {
                            BookItem bookItem = (BookItem) object;
                            bookItem.selected = selectAll;
                        }
                    }
                    bookAdapter.notifyDataSetChanged();
                    ((TextView) findViewById(R.id.tvToolSelectAll)).setText(selectAll ? R.string.label_batch_select_none : R.string.label_batch_select_all);
                }
            });
        }

        {
            // Queues every selected book for caching. With nothing selected it only shows a toast
            // and stays in edit mode.
            findViewById(R.id.vToolCache).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ArrayList<BookItem> books = new ArrayList<BookItem>();
                    Iterator            it    = bookAdapter.items.iterator();
                    while(it.hasNext())
                    {
                        Object object = it.next();
                        if((object instanceof BookItem) && ((BookItem) object).selected)
                            books.add((BookItem) object);
                    }

                    if(books.isEmpty())
                        AppState.showToast(R.string.toast_select_book_first);
                    else
                    {
                        // Without a network connection nothing is queued, but edit mode is still
                        // left.
                        if(AppUtil.checkNetwork(true))
                        {
                            for(BookItem book : books)
                                appMain.cacheBook(book.book.name, book.book.author, -1, -1, false);
                            AppState.showToast(R.string.toast_book_add_to_queue);
                        }
                        exitEditMode(true);
                    }
                }
            });
        }

        {
            // Collects the selected books and asks for confirmation in a dialog that previews up
            // to three covers and shows the count.
            findViewById(R.id.vToolDelete).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Analytics.getInstance().track("UI.Click.ActBookShelf.ToolbarDeleteSelect");

                    ArrayList<AppState.Book> books = new ArrayList<AppState.Book>();
                    Iterator                it      = bookAdapter.items.iterator();
                    while(it.hasNext())
                    {
                        Object object = it.next();
                        if((object instanceof  BookItem) && ((BookItem) object).selected)
                            books.add(((BookItem) object).book);
                    }

                    if(books.isEmpty())
                        AppState.showToast(R.string.toast_select_book_first);
                    else
                    {
                        final Dialog dialog = new Dialog(ActBookShelf.this, R.style.DialogThemeDefault);

                        final View contentview = LayoutInflater.from(ActBookShelf.this).inflate(R.layout.dialog_notice_deletebooks, null);
                        {
                            // Each of the three cover slots shows the cover of the matching
                            // selected book, or the bundled default cover when that book has none.
                            // A slot is hidden when too few books are selected; with two books,
                            // the third slot is hidden.
                            ImageView coverView = (ImageView) contentview.findViewById(R.id.imgBookCover1);
                            if(books.size() > 0)
                                coverView.setImageBitmap(books.get(0).cover == null ? BitmapFactory.decodeResource(getResources(), R.mipmap.ic_default_novel_cover) : books.get(0).cover);
                            else
                                coverView.setVisibility(View.GONE);
                        }
                        {
                            ImageView coverView = (ImageView) contentview.findViewById(R.id.imgBookCover2);
                            if(books.size() > 1)
                                coverView.setImageBitmap(books.get(1).cover == null ? BitmapFactory.decodeResource(getResources(), R.mipmap.ic_default_novel_cover) : books.get(1).cover);
                            else
                                coverView.setVisibility(View.GONE);
                        }
                        {
                            ImageView coverView = (ImageView) contentview.findViewById(R.id.imgBookCover3);
                            if(books.size() > 2)
                                coverView.setImageBitmap(books.get(2).cover == null ? BitmapFactory.decodeResource(getResources(), R.mipmap.ic_default_novel_cover) : books.get(2).cover);
                            else
                                coverView.setVisibility(View.GONE);
                        }
                        {
                            ((TextView)contentview.findViewById(R.id.tvTipsText)).setText(String.format(getString(R.string.label_tips_booklistdelete), books.size()));
                        }

                        {
                            // Confirm removes each selected book from the shelf at once, on the UI
                            // thread. Its cache and record are deleted only when the checkbox is
                            // ticked, and then on a background thread.
                            Button btn = (Button)contentview.findViewById(R.id.btnDelete);
                            btn.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    Analytics.getInstance().track("UI.Click.ActBookShelf.ToolbarDeleteSelectConfirm");

                                    // Keeps its own list of books, filled below before start, so
                                    // the thread never reads the adapter's items.
                                    class BatchDeleteThread extends DelayedDialogThread
                                    {
                                        private ArrayList<AppState.Book>    books = new ArrayList<>();
                                        public BatchDeleteThread()
                                        {
                                            super("ThreadBatchDeleteCache");
                                        }

                                        @Override
                                        public void run()
                                        {
                                            for(AppState.Book book : books)
                                            {
                                                appMain.deleteCache(book);
                                                appMain.removeRecord(book);
                                            }
                                        }
                                    }
                                    BatchDeleteThread           deleteThread = new BatchDeleteThread();

                                    Iterator            it      = bookAdapter.items.iterator();
                                    while(it.hasNext())
                                    {
                                        Object object = it.next();
                                        if ((object instanceof BookItem) && ((BookItem) object).selected)
                                        {
                                            // The book leaves the shelf here, whether or not its
                                            // cache is deleted afterwards.
                                            appMain.removeBook(((BookItem) object).book);
                                            deleteThread.books.add(((BookItem) object).book);
                                        }
                                    }

                                    CheckBox   cb = (CheckBox)contentview.findViewById(R.id.cbtnState);
                                    if(cb.isChecked())
                                        deleteThread.start();

                                    // Passes false so that exitEditMode does not notify the
                                    // adapter; reloadBooks rebuilds the items and notifies the
                                    // adapter itself.
                                    exitEditMode(false);
                                    reloadBooks();
                                    dialog.dismiss();
                                }
                            });
                        }

                        {
                            Button btn = (Button)contentview.findViewById(R.id.btnCancel);
                            btn.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    Analytics.getInstance().track("UI.Click.ActBookShelf.ToolbarDeleteSelectCancel");
                                    dialog.dismiss();
                                }
                            });
                        }

                        {
                            // A tap anywhere on the row flips the checkbox inside that row.
                            View layoutDeleteCache = contentview.findViewById(R.id.layoutDeleteCache);
                            layoutDeleteCache.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    CheckBox cb = (CheckBox)view.findViewById(R.id.cbtnState);
                                    cb.setChecked(!cb.isChecked());
                                }
                            });
                        }

                        dialog.setContentView(contentview);
                        dialog.show();
                    }
                }
            });
        }

        findViewById(R.id.vToolExit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                exitEditMode(true);
            }
        });
        // Broadcast receivers registered without a handler run on the main thread, so these can
        // touch the adapters directly. They stay registered until onDestroy.
        cacheCompleteReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                reloadBooks();
                bookAdapter.notifyDataSetChanged();
            }
        };
        // Reloads the categories when a book library update finishes. loadCategories only redraws
        // if the categories already have book counts.
        libUpdateReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                loadCategories();
            }
        };
        registerReceiver(cacheCompleteReceiver, new IntentFilter("cacheBookComplete"));
        registerReceiver(libUpdateReceiver, new IntentFilter("clientBookLibUpdateComplete"));

        bookListView.onRefreshStart();

        //广告
        AdManager2.AdQueue  queue           = AdManager2.getInstance().bookPageAds;
        // The ad loader is created only if the queue holds at least one enabled entry with a
        // non-empty id. Otherwise adLoader stays null and no ad rows are added.
        boolean             hasMatchQueue   = false;
        for(AdManager2.AdInfo adInfo : queue.items)
        {
            if(adInfo.enabled && !TextUtils.isEmpty(adInfo.adId))
            {
                hasMatchQueue    = true;
                break;
            }
        }
        if(hasMatchQueue)
        {
            adLoader  = new AdManager2.AdSlotLoader(this, "BookShelf", queue, new AdManager2.AdItemListener()
            {
                @Override
                public void onAdReady(AdManager2.AdItem adItem)
                {
                    // Inserts a ready ad at its index. An index equal to the list size appends the
                    // ad, and a larger index drops it. If a non-book row already sits at that
                    // index, the ad replaces it instead of adding a second ad. For example, with 5
                    // rows and an ad for index 2 that holds a book, the ad goes to 2 and the book
                    // moves to 3.
                    if(adItem.position <= bookAdapter.items.size())
                    {
                        if(adItem.position < bookAdapter.items.size() && !(bookAdapter.items.get(adItem.position) instanceof BookItem))
                            bookAdapter.items.remove(adItem.position);
                        bookAdapter.items.add(adItem.position, adItem);
                        bookAdapter.notifyDataSetChanged();
                    }
                }

                // Reuses the recycled view only if its tag records the same view type; otherwise
                // it inflates layoutId.
                @Override
                public View createView(View view, AdManager2.AdProvider adProvider, int layoutId, int type)
                {
                    BookListAdapter.ItemTag tag = (view != null) ? (BookListAdapter.ItemTag)view.getTag() : null;
                    if(tag == null || tag.viewType != type)
                        view = LayoutInflater.from(ActBookShelf.this).inflate(layoutId, null);
                    return view;
                }
            });

            bookListView.setOnScrollCallBack(new PullToRefreshListView.ScrollCallBack()
            {
                // Ads are requested only when the last visible index changes, not on every scroll
                // event. For example, firstVisible 3 with 4 visible items gives lastVisible 6.
                int lastEnd = -1;
                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                {
                    int lastVisible = firstVisibleItem + visibleItemCount - 1;
                    if(lastEnd != lastVisible)
                    {
                        lastEnd = lastVisible;
                        // Both edge rows of the visible range are checked, so an ad is requested
                        // whether rows scroll in from the top or from the bottom.
                        if(adLoader.hasAdAt(firstVisibleItem))
                            adLoader.requestAdAt(firstVisibleItem);

                        if(adLoader.hasAdAt(lastVisible))
                            adLoader.requestAdAt(lastVisible);
                    }
                }
            });
        }

        // 启动的时候检查一下是否有正在阅读的书，如果有的话就自动跳转到阅读界面
        String bookName = settings.getString("UI.ReadBookName", "");
        // Resumes reading at launch: the last-read book saved in settings opens in ActBookRead
        // unless AppUtil.isBookBusy reports it busy. If findBook returns null, nothing opens.
        String author = settings.getString("UI.ReadBookAuthor", "");

        AppState.Book book = appMain.findBook(bookName, author, true);
        if(book != null && !AppUtil.isBookBusy(bookName, author, this))
        {
            Intent intent = new Intent(this, ActBookRead.class);
            intent.putExtra("BookName", book.name);
            intent.putExtra("BookAuthor", book.author);
            // A book with no saved progress opens at chapter 0.
            intent.putExtra("ChapterIndex", book.readProgress != null ? book.readProgress.chapterIndex : 0);
            intent.putExtra("ChapterCount", book.chapterCount);

            this.startActivity(intent);
            exitEditMode(true);
        }

        // Called last, after any automatic opening of the reader has started.
        showSelectSexIfNeeded();
    }

    /**
     * Builds the overflow menu in two sections: first account (showing the display name when
     * logged in), update and settings, then About. The dismiss listener reads the new-version flag
     * again to show or hide the notification dot.
     */
    private void showMenu()
    {
        Analytics.getInstance().track("UI.Click.ActBookShelf.MenuShow");

        TypedArray      a       = this.obtainStyledAttributes(R.styleable.palette);
        int             color   = a.getColor(R.styleable.palette_colorMenu, 0xffff8080);
        a.recycle();

        MenuDialog.Options      options = new MenuDialog.Options();
        options.activity = ActBookShelf.this;
        options.listener = new MenuDialog.Listener()
        {
            @Override
            public void onItemClick(Dialog dialog, int id, String text)
            {
                // Chooses the action by the string id of the tapped item; after any branch the
                // dialog is dismissed below.
                switch(id)
                {
                    case R.string.menu_about:
                    {
                        Analytics.getInstance().track("UI.Click.ActBookShelf.Menu.About");
                        Intent intent = new Intent(ActBookShelf.this, ActAbout.class);
                        ActBookShelf.this.startActivity(intent);
                        ActBookShelf.this.exitEditMode(true);
                        break;
                    }
                    case R.string.menu_feedback:
                    {
                        Analytics.getInstance().track("UI.Click.ActBookShelf.Menu.Feedback");
                        Intent intent = new Intent(ActBookShelf.this, ActFeedback.class);
                        ActBookShelf.this.startActivity(intent);
                        ActBookShelf.this.exitEditMode(true);
                        break;
                    }
                    case R.string.menu_share_software:
                    {
                        Analytics.getInstance().track("UI.Click.ActBookShelf.Menu.ShareSoftware");
                        DialogHelper.showShare(ActBookShelf.this, R.string.menu_share_software, null, null);
                        ActBookShelf.this.exitEditMode(true);
                        break;
                    }
                    case R.string.menu_setting:
                    {
                        Analytics.getInstance().track("UI.Click.ActBookShelf.Menu.Setting");
                        Intent intent = new Intent(ActBookShelf.this, ActSetting.class);
                        ActBookShelf.this.startActivity(intent);
                        ActBookShelf.this.exitEditMode(true);
                        break;
                    }
                    case R.string.menu_update:
                    {
                        // The update check runs only with a network connection. The new-version
                        // flag is cleared first, and the checker uses whichever activity is on top
                        // when it needs one.
                        if(AppUtil.checkNetwork(true))
                        {
                            Analytics.getInstance().track("UI.Click.ActBookShelf.Menu.Update");
                            AppState.showToast(R.string.toast_begin_update);

                            ActBookShelf.this.settings.putBoolean("UI.SelfUpdate.ExistNewVersion", false);
                            UpdateChecker checker   = new UpdateChecker();
                            checker.check(new UpdateChecker.ActivityProvider()
                            {
                                @Override
                                public Activity getActivity()
                                {
                                    return AppMain.getInstance().getTopActivity();
                                }
                            }, true);
                        }
                        break;
                    }
                    case R.string.label_no_login:
                    {
                        Analytics.getInstance().track("UI.Click.ActBookShelf.Menu.Account");

                        ActBookShelf.this.exitEditMode(true);
                        Intent intent = new Intent(ActBookShelf.this, ActAccount.class);
                        // The account screen opens in show mode for a logged-in user and in
                        // sign-in mode otherwise.
                        intent.putExtra("FunctionState", AccountManager.getInstance().isLoggedIn() ? ActAccount.AccountAction.SHOW.code() : ActAccount.AccountAction.SIGN_IN.code());
                        ActBookShelf.this.startActivityForResult(intent, 6);
                        break;
                    }
                }
                dialog.dismiss();
            }
        };
        options.color = color;

        boolean exist = settings.getBoolean("UI.SelfUpdate.ExistNewVersion", false);
        MenuDialog.Section      section = new MenuDialog.Section();
        if(AccountManager.getInstance().isLoggedIn())
            section.items.add(new MenuDialog.Item(R.string.label_no_login, AccountManager.getInstance().getDisplayName(), true, -1, false));
        else
            section.items.add(new MenuDialog.Item(R.string.label_no_login, false));
        // The update item's last argument is the new-version flag read above.
        section.items.add(new MenuDialog.Item(R.string.menu_update, false, -1, exist));
        section.items.add(new MenuDialog.Item(R.string.menu_setting, false));
        options.sections.add(section);

        section = new MenuDialog.Section();
        section.items.add(new MenuDialog.Item(R.string.menu_about , false));
        options.sections.add(section);

        Dialog dialog = new MenuDialog(options);
        // The update check may set the flag again, so the dot is refreshed after the menu closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                boolean existNewVersion = ActBookShelf.this.settings.getBoolean("UI.SelfUpdate.ExistNewVersion", false);
                ActBookShelf.this.findViewById(R.id.ivExistNotify).setVisibility(existNewVersion ? View.VISIBLE : View.GONE);
            }
        });
        dialog.show();
    }

    @Override
    public void recreate()
    {
        super.recreate();
    }

    @Override
    public void finish()
    {
        super.finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The receivers are null when onCreate returned early in the limited state, so they are
        // unregistered only if they were registered.
        if(cacheCompleteReceiver != null)
            unregisterReceiver(cacheCompleteReceiver);
        if(libUpdateReceiver != null)
            unregisterReceiver(libUpdateReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result 105 appends books that the finished screen passed back as indexed extras.
        final int CLIENT_BOOKLIB_TO_TOP = 105;

        super.onActivityResult(requestCode, resultCode, data);
        // Switches on resultCode, not requestCode, so the action depends only on what the finished
        // screen returned.
        switch(resultCode)
        {
            // Result 1 repeats the launch-time resume: the last-read book is reopened if it exists
            // and is not busy.
            case 1:
            {
                String  bookName    = settings.getString("UI.ReadBookName", "");
                String  author      = settings.getString("UI.ReadBookAuthor", "");

                AppState.Book book  = AppMain.getInstance().findBook(bookName, author, true);
                if(book != null && !AppUtil.isBookBusy(bookName, author, this))
                {
                    Intent intent = new Intent(this, ActBookRead.class);
                    intent.putExtra("BookName", book.name);
                    intent.putExtra("BookAuthor", book.author);
                    intent.putExtra("ChapterIndex", book.readProgress != null ? book.readProgress.chapterIndex : 0);
                    intent.putExtra("ChapterCount", book.chapterCount);

                    this.startActivity(intent);
                    exitEditMode(true);
                }
                break;
            }
            case CLIENT_BOOKLIB_TO_TOP:
            {
                // Reads length entries from extras named name#i, author#i and url#i; with length 2
                // it reads name#0, name#1 and so on. These rows carry a url, so getView fetches
                // their covers from it directly.
                int length = data.getIntExtra("length", 0);
                for(int i = 0; i < length; i++)
                {
                    BookItem bookItem = new BookItem();
                    bookItem.book = new AppState.Book();
                    bookItem.book.name      = data.getStringExtra("name#" + i);
                    bookItem.book.author   = data.getStringExtra("author#" + i);
                    bookItem.url            = data.getStringExtra("url#" + i);

                    bookAdapter.items.add(bookItem);
                }
                break;
            }
            // Result 102 recreates the activity.
            case 102:
            {
                recreate();
                break;
            }
            case 107:
            {
                // Result 107 with RemoveCover clears the cover of the first matching row and
                // rebuilds the list. Unless the reloaded book brings its own cover, setBooks then
                // marks the row INVALID and getView loads the cover again.
                if(data != null && data.getBooleanExtra("RemoveCover", false))
                {
                    String bookName = data.getStringExtra("BookName");
                    String author   = data.getStringExtra("BookAuthor");
                    Iterator it     = bookAdapter.items.iterator();
                    while(it.hasNext())
                    {
                        Object object = it.next();
                        if(object instanceof BookItem)
                        {
                            BookItem item = (BookItem)object;
                            if(TextUtils.equals(item.book.name, bookName) && TextUtils.equals(item.book.author, author))
                            {
                                item.book.cover = null;
                                item.book.coverBytes = null;
                                reloadBooks();
                                break;
                            }
                        }
                    }
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Loads the categories until that has succeeded, then refreshes the new-version dot, the book
     * list and the tips banner.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if(!recommendLoaded)
            loadCategories();

        boolean existNewVersion = settings.getBoolean("UI.SelfUpdate.ExistNewVersion", false);
        findViewById(R.id.ivExistNotify).setVisibility(existNewVersion ? View.VISIBLE : View.GONE);

        reloadBooks();

        // declareText is set only after the limited-state return in onCreate, so this check skips
        // the banner in that state.
        if(declareText != null)
        {
            boolean visibility = false;
            closeView.setVisibility(View.GONE);

            // The banner is considered only when one of four triggers holds. Inside, an engine
            // error wins over an active notice, and an active notice wins over low disk space. If
            // nothing is shown, the block at the end resets the banner to the default text.
            if(settings.getBoolean("UI.ShowBookShelfTips", false) || AppMain.getInstance().isNoticeActive() || AppState.showNotice || AppState.showUpdateTip)
            {
                if(0 != AppMain.engineError)
                {
                    visibility = true;
                    tipsLayout.setBackgroundResource(R.drawable.shape_bkg_tips);
                    actionText.setVisibility(View.VISIBLE);
                    actionText.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            DialogHelper.openUrl(ActBookShelf.this, null);
                        }
                    });

                    String msg = getString(R.string.toast_engine_start_failed) + getString(R.string.symbol_comma);
                    // Builds the start-failed text, a comma, and a reason string chosen by the
                    // code. Codes -11, -3, -1 and 22 each have their own string. Any other code
                    // gets the unknown-reason string, a comma, the error-code label and the
                    // number; code 7, for example, ends with that label followed by 7.
                    switch(AppMain.engineError)
                    {
                        case -11:
                        {
                            msg += getString(R.string.toast_engine_start_failed_illegal);
                            break;
                        }
                        case -3:
                        {
                            msg += getString(R.string.toast_engine_start_failed_miss_so);
                            break;
                        }
                        case -1:
                        {
                            msg += getString(R.string.toast_engine_start_failed_net_denied);
                            break;
                        }
                        case 22:
                        {
                            msg += getString(R.string.toast_engine_start_failed_illegitimacy);
                            break;
                        }
                        default:
                        {
                            msg += getString(R.string.toast_engine_start_failed_unknown);
                            msg += getString(R.string.symbol_comma);
                            msg += getString(R.string.toast_engine_start_error_code) + AppMain.engineError;
                            break;
                        }
                    }
                    declareText.setText(msg);
                }
                else
                {
                    // A notice shows only until its end time. If the end time cannot be parsed,
                    // the outer catch hides the notice.
                    if(AppMain.getInstance().isNoticeActive())
                    {
                        try
                        {
                            long now    = System.currentTimeMillis();
                            long end    = AppUtil.parseTime(settings.getString("Logic.Notify.EndTime", ""));
                            if(now >= end)
                                visibility = false;
                            else
                            {
                                visibility = true;
                                try
                                {
                                    tipsLayout.setBackgroundResource(R.drawable.shape_bkg_tips);
                                    // The action link and the close button appear only when the
                                    // notice has a URL; the notice text is set either way.
                                    if(!TextUtils.isEmpty(settings.getString("Logic.Notify.URL", "")))
                                    {
                                        actionText.setVisibility(View.VISIBLE);
                                        actionText.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View view)
                                            {
                                                AppUtil.openBook(ActBookShelf.this, settings.getString("Logic.Notify.URL", ""));
                                            }
                                        });

                                        closeView.setVisibility(View.VISIBLE);
                                        closeView.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View view)
                                            {
                                                // Closing stores an encoded copy of the end time,
                                                // content and URL joined together under
                                                // Logic.Notify.IGet. It then marks the notice as not
                                                // shown and resets the banner to its default.
                                                String org = settings.getString("Logic.Notify.EndTime", "") + settings.getString("Logic.Notify.Content", "") + settings.getString("Logic.Notify.URL", "");
                                                Encoder encoder = new Encoder();
                                                encoder.write(org.getBytes(), 0, org.getBytes().length);
                                                settings.putString("Logic.Notify.IGet", encoder.toString());

                                                AppMain.getInstance().setNotifyShown(false);

                                                actionText.setVisibility(View.GONE);
                                                closeView.setVisibility(View.GONE);
                                                tipsLayout.setBackgroundColor(Color.TRANSPARENT);
                                                actionText.setVisibility(View.GONE);
                                                declareText.setText(R.string.label_tips_about_search_engine);
                                            }
                                        });
                                    }
                                    declareText.setText(settings.getString("Logic.Notify.Content", ""));
                                }
                                catch(Exception e)
                                {

                                }
                            }
                        }
                        catch(Exception e)
                        {
                            visibility = false;
                        }
                    }
                    else if(!AppUtil.hasFreeSpace(100 * 1024 * 1024))
                    {
                        // Reached when no notice is active and less than 100 * 1024 * 1024 =
                        // 104,857,600 bytes of space are free.
                        visibility = true;
                        tipsLayout.setBackgroundResource(R.drawable.shape_bkg_tips);
                        actionText.setVisibility(View.VISIBLE);
                        actionText.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                DialogHelper.openUrl(ActBookShelf.this, null);
                            }
                        });
                        declareText.setText(R.string.toast_lack_disk_space);
                    }
                }
            }
            // Default banner: transparent background, no action link and the standard tips text.
            if(!visibility)
            {
                tipsLayout.setBackgroundColor(Color.TRANSPARENT);
                actionText.setVisibility(View.GONE);
                declareText.setText(R.string.label_tips_about_search_engine);
            }
        }
    }

    /**
     * Back leaves edit mode first. Outside edit mode, the first press shows a toast and a second
     * press within one second exits. The menu key opens the overflow menu.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean retValue;

        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(editMode)
                exitEditMode(true);
            else
            {
                long now = System.currentTimeMillis();
                // Example: a press at 10,000 ms shows the toast and stores 10,000. A press at
                // 10,800 is 800 ms later, which is within 1000, so the app exits; a press at
                // 11,500 would only show the toast again.
                if(now - lastBackPressTime > 1 * 1000)
                {
                    AppState.showToast(R.string.toast_click_again_exit);
                    lastBackPressTime = now;
                    return false;
                }

                AppUtil.exitApp(0);
            }
            retValue = true;
        }
        else if(keyCode == KeyEvent.KEYCODE_MENU)
        {
            showMenu();
            retValue = true;
        }
        else
            retValue = super.onKeyUp(keyCode,event);

        return retValue;
    }

    /**
     * Cover state of each row, read in getView. INVALID starts a load, SUCCESS shows the stored
     * bitmap or the default, and FAILED shows the default.
     */
    private enum CoverStatus
    {
        INVALID,
        REQUESTING,
        SUCCESS,
        FAILED
    }
    /**
     * One recommended category parsed from the JSON. bookCount comes from the local database, and
     * cover is filled in once the image downloads.
     */
    private class CategoryItem
    {
        private String  name;
        private String  imageUrl;
        private String  detail;
        private Bitmap  cover;
        private int     bookCount;
    }

    /**
     * Reads the saved books, sorts them and passes them to the adapter; in the limited state it
     * does nothing.
     */
    final void reloadBooks()
    {
        AppMain     appMain = AppMain.getInstance();
        if(appMain.isLimited())
            return;

        List<AppState.Book>     listOfBooks = appMain.getBooks(true, new Comparator<AppState.Book>()
        {
            @Override
            public int compare(AppState.Book o1, AppState.Book o2)
            {
                return compareBooks(o1, o2);
            }

            // Books with read progress come first, most recent lastReadTime first. Books without
            // progress compare as equal to each other and come after the rest. Example: A read at
            // 200, B read at 100 and C never read sort as A, B, C.
            public int compareBooks(AppState.Book obj1, AppState.Book obj2)
            {
                int result = -1;
                if(obj1.readProgress != null && obj2.readProgress == null)
                    result = -1;
                else if(obj1.readProgress == null && obj2.readProgress != null)
                    result = 1;
                else if(obj1.readProgress == null && obj2.readProgress == null)
                    result = 0;
                else if(obj1.readProgress.lastReadTime > obj2.readProgress.lastReadTime)
                    result = -1;
                else if(obj1.readProgress.lastReadTime < obj2.readProgress.lastReadTime)
                    result = 1;
                else
                    result = 0;

                return result;
            }
        });
        bookAdapter.setBooks(listOfBooks);
    }
    /**
     * Adapter that always reports zero rows, so the list never asks it for a view.
     */
    private class EmptyAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return 0;
        }

        @Override
        public Object getItem(int i)
        {
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            return null;
        }
    }
    /**
     * Adapter for the book list. It holds the mixed list of BookItem and ad rows, plus shared
     * listeners that getView puts on each row according to editMode.
     */
    private class BookListAdapter extends BaseAdapter
    {
        /**
         * Stored as the tag of each row view. position lets the async cover callbacks check that a
         * recycled view still shows the same row. viewType (0 for a book row, the loader's type
         * for an ad) decides whether a view can be reused.
         */
        class ItemTag
        {
            int position;
            int viewType;

            ItemTag(int position)
            {
                this.position = position;
            }
        }
        private Bitmap                  defaultCover;
        /**
         * setBooks replaces this list as a whole; onAdReady and onActivityResult also insert into
         * it directly.
         */
        private ArrayList<Object>       items;
        private  View.OnClickListener itemClickListener;
        private  View.OnLongClickListener itemLongClickListener;
        private  View.OnClickListener selectClickListener;

        public BookListAdapter()
        {
            defaultCover    = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_default_novel_cover);
            items           = new ArrayList<>();
            // Opens the book whose name and author appear in the tapped row, read from the row's
            // labels rather than from items.
            itemClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    TextView nameView = (TextView) view.findViewById(R.id.labelBookName);
                    TextView authorView = (TextView) view.findViewById(R.id.labelBookAuthor);
                    String   bookName = nameView.getText().toString();
                    String   author = authorView.getText().toString();

                    AppUtil.openBook(ActBookShelf.this, bookName, author);
                }
            };
            // A long click vibrates for 30 ms and opens a menu for that book. Name, author and
            // cover bitmap are taken from the row views at this moment.
            itemLongClickListener = new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(final View view)
                {
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(30);

                    final TextView nameView = (TextView) view.findViewById(R.id.labelBookName);
                    final TextView authorView = (TextView) view.findViewById(R.id.labelBookAuthor);
                    final String   bookName = nameView.getText().toString();
                    final String   author   = authorView.getText().toString();
                    final Bitmap   coverBitmap = ((BookCoverImageView) view.findViewById(R.id.imgBookCover)).getImageBitmap();

                    MenuDialog.Options      options = new MenuDialog.Options();
                    options.activity = ActBookShelf.this;
                    options.listener = new MenuDialog.Listener()
                    {
                        @Override
                        public void onItemClick(Dialog dialog, int id, String text)
                        {
                            // The menu closes before the chosen action runs.
                            dialog.dismiss();
                            switch (id)
                            {
                                case R.string.menu_book_brief:
                                {
                                    Intent intent = new Intent(ActBookShelf.this, ActBookInfo.class);
                                    intent.putExtra("BookName", bookName);
                                    intent.putExtra("BookAuthor", author);
                                    ActBookShelf.this.startActivityForResult(intent, 15);
                                    break;
                                }

                                case R.string.menu_book_cache:
                                {
                                    Analytics.getInstance().track("UI.Click.ActBookShelf.CacheBook");

                                    if (AppUtil.checkNetwork(true))
                                    {
                                        AppMain.getInstance().cacheBook(bookName, author, -1, -1, false);
                                        AppState.showToast(R.string.toast_book_add_to_queue);
                                    }
                                    break;
                                }
                                // Deletes a single book; only name and author are needed to build
                                // the Book passed to removeBook. Cache and record are deleted only
                                // when removal succeeded and the checkbox is ticked, and both run
                                // on the UI thread.
                                case R.string.menu_book_delete:
                                {
                                    final Dialog deleteDialog = new Dialog(ActBookShelf.this, R.style.DialogThemeDefault);

                                    final View contentview = LayoutInflater.from(ActBookShelf.this).inflate(R.layout.dialog_notice_deletebook, null);
                                    {
                                        TextView view = (TextView) contentview.findViewById(R.id.tvBookName);
                                        view.setText(bookName);
                                    }
                                    {
                                        TextView view = (TextView) contentview.findViewById(R.id.tvAuthor);
                                        view.setText(author);
                                    }
                                    {
                                        ImageView view = (ImageView) contentview.findViewById(R.id.imgBookCover);
                                        view.setImageBitmap(coverBitmap);
                                    }
                                    {
                                        Button btn = (Button)contentview.findViewById(R.id.btnDelete);
                                        btn.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                AppState.Book book = new AppState.Book();
                                                book.name = bookName;
                                                book.author = author;

                                                AppMain     appMain = AppMain.getInstance();
                                                if(appMain.removeBook(book))
                                                {
                                                    CheckBox cb = (CheckBox)contentview.findViewById(R.id.cbtnState);
                                                    if(cb.isChecked())
                                                    {
                                                        appMain.deleteCache(book);
                                                        appMain.removeRecord(book);
                                                    }
                                                    AppState.showToast(R.string.toast_book_delete_successfully);
                                                }
                                                else
                                                    AppState.showToast(R.string.toast_book_delete_failed);

                                                // The list reloads whether or not removal succeeded.
                                                reloadBooks();
                                                deleteDialog.dismiss();
                                            }
                                        });
                                    }

                                    {
                                        Button btn = (Button)contentview.findViewById(R.id.btnCancel);
                                        btn.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                deleteDialog.dismiss();
                                            }
                                        });
                                    }

                                    {
                                        View layoutDeleteCache = contentview.findViewById(R.id.layoutDeleteCache);
                                        layoutDeleteCache.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View view)
                                            {
                                                CheckBox cb = (CheckBox)view.findViewById(R.id.cbtnState);
                                                cb.setChecked(!cb.isChecked());
                                            }
                                        });
                                    }

                                    deleteDialog.setContentView(contentview);
                                    deleteDialog.show();
                                    break;
                                }
                                case R.string.menu_book_cache_stop:
                                {
                                    Analytics.getInstance().track("UI.Click.ActBookShelf.StopCacheBook");

                                    AppMain.getInstance().stopCache(bookName, author);
                                    break;
                                }
                                case R.string.menu_book_share:
                                {
                                    Analytics.getInstance().track("UI.Click.ActBookShelf.ShareBook");
                                    DialogHelper.showShare(ActBookShelf.this, R.string.menu_book_share, bookName, null);
                                    break;
                                }
                                // Marks the long-pressed book as selected before entering edit
                                // mode, so batch mode opens with it ticked. A row matches when the
                                // names are equal and its author is null or equal; only the first
                                // match is marked.
                                case R.string.menu_book_batch:
                                {
                                    Analytics.getInstance().track("UI.Click.ActBookShelf.BatchOperate");

                                    Iterator it     = bookAdapter.items.iterator();
                                    while(it.hasNext())
                                    {
                                        Object object = it.next();
                                        if(!(object instanceof BookItem))
                                            continue;

                                        BookItem bookItem = (BookItem)object;
                                        if(bookItem.book.name.compareTo(nameView.getText().toString()) != 0
                                                || !(bookItem.book.author == null || bookItem.book.author.compareTo(authorView.getText().toString()) == 0))
                                            continue;

                                        bookItem.selected = true;
                                        break;
                                    }
                                    ActBookShelf.this.enterEditMode();
                                    break;
                                }
                                // Force update asks the server for the book's chapter list, then
                                // refreshes the book locally when the reply reports chapters.
                                case R.string.menu_book_force_update:
                                {
                                    Analytics.getInstance().track("UI.Click.ActBookShelf.ForceUpdate");

                                    if(!AppUtil.checkNetwork(true))
                                        break;

                                    final AppState.Book     book = new AppState.Book();
                                    book.name = bookName;
                                    book.author= author;
                                    AppState.showToast(String.format(getString(R.string.menu_book_force_update_start), bookName), true);
                                    // The author parameter is sent only when the author is
                                    // non-empty.
                                    HttpDispatcher.Request      request = TextUtils.isEmpty(book.author)
                                            ?
                                            AppUtil.buildApiRequest("negupdatenovelchapterlist?book=%s&fmt=ztext", ApiConfig.apiBase, new Object[]{book.name}) :
                                            AppUtil.buildApiRequest("negupdatenovelchapterlist?book=%s&author=%s&fmt=ztext", ApiConfig.apiBase, new Object[]{book.name, book.author});
                                    final AppMain           fMain = AppMain.getInstance();
                                    fMain.getDispatcher().enqueue(request, new HttpDispatcher.Callback()
                                    {
                                        @Override
                                        public boolean onResult(HttpDispatcher.Request[] requests, int index, HttpConst.State state, int statusCode, byte[] data, boolean fromCache)
                                        {
                                            if(state == HttpConst.State.SUCCESS)
                                            {
                                                int         chapterCount = 0;
                                                try
                                                {
                                                    // updateTime is stamped and the book saved before
                                                    // parsing, so the save happens even when the reply
                                                    // cannot be read.
                                                    book.updateTime = AppUtil.currentTimestamp();
                                                    fMain.saveBook(book);

                                                    // The chapter count is the third line of the reply
                                                    // text; the first two lines are skipped. Example:
                                                    // lines "x", "y" and "12" give 12, which starts
                                                    // refreshBook.
                                                    AppState.TextReader reader = new AppState.TextReader(AppUtil.toText(data));
                                                    reader.readLine();
                                                    reader.readLine();
                                                    chapterCount = Integer.parseInt(reader.readLine());
                                                    if(chapterCount > 0)
                                                        fMain.refreshBook(book, new AppMain.UpdateCallback()
                                                        {
                                                            @Override
                                                            public void onItem(ArrayList<Pair<String, String>> newChapters)
                                                            {
                                                                ActBookShelf.this.postToUi(new AppState.UiTask()
                                                                {
                                                                    @Override
                                                                    public void execute()
                                                                    {
                                                                        ActBookShelf.this.reloadBooks();
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onDone()
                                                            {

                                                            }
                                                        });
                                                }
                                                catch(Exception e)
                                                {
                                                    // A parse failure still stamps and saves the book,
                                                    // then reloads the list.
                                                    book.updateTime = AppUtil.currentTimestamp();
                                                    fMain.saveBook(book);
                                                    ActBookShelf.this.postToUi(new AppState.UiTask()
                                                    {
                                                        @Override
                                                        public void execute()
                                                        {
                                                            ActBookShelf.this.reloadBooks();
                                                        }
                                                    });
                                                }
                                                // Shows chapterCount, which stays 0 if parsing
                                                // failed before it was set.
                                                AppState.showToast(String.format(getString(R.string.menu_book_force_update_success), bookName, chapterCount));
                                            }
                                            else
                                                AppState.showToast(String.format(getString(R.string.menu_book_force_update_failed), bookName));
                                            return false;
                                        }
                                    }, false, false, false, 0, HttpConst.Priority.LOW);
                                    break;
                                }
                            }
                        }
                    };

                    // The TypedArray stays open until both warning colours below are read, then it
                    // is recycled.
                    TypedArray      a = ActBookShelf.this.obtainStyledAttributes(R.styleable.palette);
                    options.color   = a.getColor(R.styleable.palette_colorMenu, 0xffff8080);

                    MenuDialog.Section      section = new MenuDialog.Section();
                    section.items.add(new MenuDialog.Item(R.string.menu_book_share, false));
                    section.items.add(new MenuDialog.Item(R.string.menu_book_brief, false));
                    // While the book is being cached, the menu offers stop-cache instead of cache.
                    if(AppMain.getInstance().isCaching(bookName, author))
                        section.items.add(new MenuDialog.Item(R.string.menu_book_cache_stop, false));
                    else
                        section.items.add(new MenuDialog.Item(R.string.menu_book_cache, false));
                    section.items.add(new MenuDialog.Item(R.string.menu_book_batch, false));
                    section.items.add(new MenuDialog.Item(R.string.menu_book_force_update, false, a.getColor(R.styleable.palette_colorWarning, 0xffff8080)));
                    options.sections.add(section);
                    section = new MenuDialog.Section();
                    section.items.add(new MenuDialog.Item(R.string.menu_book_delete, false, a.getColor(R.styleable.palette_colorWarning, 0xffff8080)));
                    options.sections.add(section);
                    a.recycle();

                    Dialog dialog = new MenuDialog(options);
                    dialog.show();
                    return true;
                }
            };

            // In edit mode a tap flips the row's selected flag and swaps only that row's selector
            // icon, without notifying the adapter.
            selectClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ItemTag         itemTag = (ItemTag) view.getTag();
                    // getView tags the rows. A view without a tag is ignored, and so is a position
                    // that holds an ad.
                    if(itemTag == null)
                        return;

                    Object o = BookListAdapter.this.items.get(itemTag.position);
                    if(!(o instanceof BookItem))
                        return;

                    BookItem bookItem = (BookItem) o;
                    bookItem.selected = !bookItem.selected;
                    View v = view.findViewById(R.id.vSelector);
                    v.setBackgroundResource(bookItem.selected ? R.drawable.vec_icon_checked_grey : R.drawable.vec_icon_check_grey);
                }
            };

        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int i)
        {
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        /**
         * Builds either an ad row or a book row for the position. An ad at this position is
         * prefetched only while this screen is the top activity.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup)
        {
            Object      object = items.get(position);

            //预读广告
            if(adLoader != null && adLoader.hasAdAt(position))
            {
                if(AppMain.getInstance().getTopActivity() instanceof ActBookShelf)
                    adLoader.prepareAdAt(position);
            }

            //取现有的tag
            ItemTag  oldTag  = (view != null) ? (ItemTag)view.getTag() : null;
            // Each bind gets a new tag, so an async callback holding the old position sees the
            // mismatch once the view is reused.
            ItemTag  tag     = new ItemTag(position);

            //广告处理
            if(!(object instanceof BookItem))
            {
                // Rows that are not books are ad items, drawn by the loader. The loader reports
                // the view type it used through the AtomicInteger.
                if(adLoader != null)
                {
                    AtomicInteger viewType  = new AtomicInteger();
                    View            adView    = adLoader.inflateAd(view, position, (AdManager2.AdItem)object, viewType);
                    if(adView != null)
                    {
                        view = adView;
                        view.setTag(tag);
                        tag.viewType    = viewType.get();
                    }
                }
                return view;
            }

            //图书条目
            if(oldTag == null || oldTag.viewType != 0)
                view = LayoutInflater.from(ActBookShelf.this).inflate(R.layout.item_book, null);
            // A recycled view is reused for a book only if its old tag marks it as a book row
            // (type 0). Ad views and untagged views are replaced by a newly inflated one.
            view.setTag(tag);
            tag.viewType    = 0;

            // The listeners are set on every bind because the same view may move between edit mode
            // and normal mode.
            if(editMode)
            {
                view.setOnClickListener(selectClickListener);
                view.setOnLongClickListener(null);
            }
            else
            {
                view.setOnClickListener(itemClickListener);
                view.setOnLongClickListener(itemLongClickListener);
            }

            BookItem        b = (BookItem) object;
            View    v = view.findViewById(R.id.vSelector);
            // The off-shelf label takes precedence over the book state; setBooks sets offShelf
            // from AppUtil.isBookBusy.
            if(b.offShelf)
            {
                TextView stateView = (TextView) view.findViewById(R.id.vBookState);
                stateView.setVisibility(View.VISIBLE);
                stateView.setText(R.string.label_book_state_off_shelf);
            }
            else if(b.state == null || b.state == AppState.BookState.INVALID)
            {
                View stateView = view.findViewById(R.id.vBookState);
                stateView.setVisibility(View.GONE);
            }
            else
            {
                TextView stateView = (TextView) view.findViewById(R.id.vBookState);
                stateView.setVisibility(View.VISIBLE);
                switch(b.state)
                {
                    case OVER:
                        stateView.setText(R.string.label_book_state_over);
                        break;
                    case WRITING:
                        stateView.setText(R.string.label_book_state_writing);
                        break;
                    case NOJJ:
                        stateView.setText(R.string.label_book_state_update_slow);
                        break;
                    default:
                        break;
                }
            }

            if(editMode)
            {
                v.setVisibility(View.VISIBLE);
                v.setBackgroundResource(b.selected ? R.drawable.vec_icon_checked_grey : R.drawable.vec_icon_check_grey);
            }
            else
            {
                v.setVisibility(View.GONE);
            }

            TextView nameView = (TextView) view.findViewById(R.id.labelBookName);
            TextView updateTimeView = (TextView) view.findViewById(R.id.labelUpdateTime);
            TextView chapterView = (TextView) view.findViewById(R.id.labelNewChapter);
            TextView readLabel = (TextView) view.findViewById(R.id.labelReadChapter);
            TextView authorView = (TextView) view.findViewById(R.id.labelBookAuthor);
            View updateView = view.findViewById(R.id.labelUpdateChapterCount);

            nameView.setText(b.book.name);

            // A null or empty latest chapter shows as blank.
            chapterView.setText(TextUtils.isEmpty(b.book.latestChapter) ? "" : b.book.latestChapter);

            boolean success = false;
            // Relative update-time label; each range picks its own unit. Examples: 45,000 ms gives
            // 45 seconds, 5,400,000 ms (90 minutes) gives 1 hour, 10 days gives 1 week and 60 days
            // gives 2 months. A parse error or an empty time falls through to the long-ago label.
            if(!TextUtils.isEmpty(b.book.updateTime))
            {
                try
                {
                    long now = System.currentTimeMillis();
                    long then = AppUtil.parseTime(b.book.updateTime);
                    long diff = now - then;

                    String updateTime;
                    if(diff <= 1000)
                        updateTime = getString(R.string.label_update_chapter_justnow);
                    else if(diff <= 60 * 1000)
                    {
                        // Within a minute, diff % 60000 equals diff, so this gives whole seconds.
                        updateTime = String.format(getString(R.string.label_update_chapter_second), (diff % (60 * 1000)) / 1000);
                    }
                    else if(diff <= 60 * 60 * 1000)
                    {
                        updateTime = String.format(getString(R.string.label_update_chapter_minute), (diff % (60 * 60 * 1000)) / (60 * 1000));
                    }
                    else if(diff <= 24 * 60 * 60 * 1000)
                    {
                        // For 90 minutes: 5,400,000 % 86,400,000 is 5,400,000, and dividing by
                        // 3,600,000 gives 1.
                        updateTime = String.format(getString(R.string.label_update_chapter_hour), (diff % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000));
                    }
                    else if(diff <= 7 * 24 * 60 * 60 * 1000)
                    {
                        // Whole days, from 1 to 7.
                        updateTime = String.format(getString(R.string.label_update_chapter_day), diff / (24 * 60 * 60 * 1000));
                    }
                    else if(diff <= 30L * 24 * 60 * 60 * 1000)
                    {
                        // The 30L keeps the bound in long arithmetic; 7 * 24 * 60 * 60 * 1000 =
                        // 604,800,000 still fits in an int. Example: 10 days, 864,000,000 ms,
                        // gives 1 week.
                        updateTime = String.format(getString(R.string.label_update_chapter_week), diff / (7 * 24 * 60 * 60 * 1000));
                    }
                    else if(diff <= 365L * 24 * 60 * 60 * 1000)
                    {
                        // Example: 60 days, 5,184,000,000 ms, divided by 2,592,000,000 gives 2
                        // months.
                        updateTime = String.format(getString(R.string.label_update_chapter_month), diff / (30L * 24 * 60 * 60 * 1000));
                    }
                    else
                        updateTime = String.format(getString(R.string.label_update_chapter_year), diff / (365L * 24 * 60 * 60 * 1000));

                    success = true;
                    updateTimeView.setText(updateTime);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            if(!success)
                updateTimeView.setText(R.string.label_update_chapter_longlongago);

            // Missing progress, a negative chapter index or a null title shows the not-read-yet
            // label; an empty title shows blank.
            if(b.book.readProgress == null || b.book.readProgress.chapterIndex < 0 || b.book.readProgress.chapterTitle == null)
                readLabel.setText(R.string.label_no_read_yet);
            else if(!TextUtils.isEmpty(b.book.readProgress.chapterTitle))
                readLabel.setText(b.book.readProgress.chapterTitle);
            else
                readLabel.setText("");

            authorView.setText(b.book.author);
            // The update badge shows only when unreadCount is positive.
            updateView.setVisibility(b.book.unreadCount <= 0 ? View.GONE : View.VISIBLE);

            final BookCoverImageView imageView = (BookCoverImageView) view.findViewById(R.id.imgBookCover);
            final BookItem          fBookItem = b;

            // The cache-progress view is told which book it belongs to on every bind.
            BookCacheProgressView cpv = (BookCacheProgressView) view.findViewById(R.id.imgCachePgr);
            cpv.setBookName(b.book.name);
            cpv.setBookAuthor(b.book.author);
            // For an INVALID row, a row without a url loads its cover through AppUtil.loadCover by
            // name and author, and a row with a url fetches the image over HTTP. Both paths show
            // the default cover right away.
            switch (b.coverStatus)
            {
                case INVALID:
                {
                    if (TextUtils.isEmpty(b.url))
                    {
                        imageView.setImageBitmap(defaultCover);

                        class CoverLoadCallback extends AppUtil.CoverCallback
                        {
                            private View view;
                            private int position;

                            @Override
                            public void onCover(Bitmap cover, boolean fromMemory)
                            {
                                fBookItem.coverStatus = CoverStatus.SUCCESS;
                                fBookItem.book.cover = cover;
                                // A bitmap found in memory is set directly. Otherwise the callback
                                // checks the view's tag before posting and again inside the UI
                                // task, because the view may be bound to another row in between.
                                if(fromMemory)
                                    imageView.setImageBitmap(cover);
                                else
                                {
                                    ItemTag         tag = (ItemTag) view.getTag();
                                    if (tag != null && tag.position == position)
                                    {
                                        postToUi(new AppState.UiTask()
                                        {
                                            @Override
                                            public void execute()
                                            {
                                                ItemTag tag = (ItemTag) view.getTag();
                                                if (tag != null && tag.position == position)
                                                {
                                                    BookCoverImageView imageView = (BookCoverImageView) view.findViewById(R.id.imgBookCover);
                                                    if(imageView != null)
                                                        imageView.setImageBitmap(cover);
                                                }
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void onFail()
                            {
                                // On failure the item is marked FAILED, so later binds show the
                                // default cover without trying again.
                                fBookItem.coverStatus = CoverStatus.FAILED;
                                ItemTag tag = (ItemTag) view.getTag();
                                if (tag != null && tag.position == position)
                                {
                                    postToUi(new AppState.UiTask()
                                    {
                                        @Override
                                        public void execute()
                                        {
                                            ItemTag tag = (ItemTag) view.getTag();
                                            if (tag != null && tag.position == position)
                                            {
                                                BookCoverImageView imageView = (BookCoverImageView) view.findViewById(R.id.imgBookCover);
                                                if(imageView != null)
                                                    imageView.setImageBitmap(defaultCover);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        CoverLoadCallback   callback = new CoverLoadCallback();
                        callback.view = view;
                        callback.position = position;
                        AppUtil.loadCover(b.book.name, b.book.author, callback, -1, HttpConst.Priority.HIGH);
                    }
                    else
                    {
                        imageView.setImageBitmap(defaultCover);
                        // Downloads a cover from the row's own url with OkHttp. On success the
                        // bytes are also saved to the book record.
                        class CoverDownloadCallback implements Callback
                        {
                            private View view;
                            private int  position;
                            private Bitmap bitmap;

                            @Override
                            public void onFailure(Call call, IOException e)
                            {
                                fBookItem.coverStatus = CoverStatus.FAILED;
                                ItemTag tag = (ItemTag) view.getTag();
                                if (tag != null && tag.position == position)
                                {
                                    postToUi(new AppState.UiTask()
                                    {
                                        @Override
                                        public void execute()
                                        {
                                            ItemTag  tag = (ItemTag) view.getTag();
                                            if (tag != null && tag.position == position)
                                            {
                                                BookCoverImageView imageView = (BookCoverImageView) view.findViewById(R.id.imgBookCover);
                                                if(imageView != null)
                                                    imageView.setImageBitmap(defaultCover);
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException
                            {
                                // An empty body leaves bitmap null, and the row then shows the
                                // default cover.
                                byte[]   data = response.body().bytes();
                                if (data != null && data.length != 0)
                                {
                                    try
                                    {
                                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                                        // Saves a partial Book that holds only name, author and
                                        // the cover bytes, with chapterCount and unreadCount set
                                        // to -1.
                                        AppState.Book book = new AppState.Book();
                                        book.chapterCount = -1;
                                        book.unreadCount = -1;
                                        book.name = fBookItem.book.name;
                                        book.author = fBookItem.book.author;
                                        book.coverBytes = data;
                                        AppMain.getInstance().saveBook(book);
                                    }
                                    catch(Exception e)
                                    {

                                    }
                                }
                                ItemTag  tag = (ItemTag) view.getTag();
                                if (tag != null && tag.position == position)
                                {
                                    postToUi(new AppState.UiTask()
                                    {
                                        @Override
                                        public void execute()
                                        {
                                            ItemTag  tag = (ItemTag) view.getTag();
                                            if (tag != null && tag.position == position)
                                            {
                                                BookCoverImageView imageView = (BookCoverImageView) view.findViewById(R.id.imgBookCover);
                                                if(imageView != null)
                                                {
                                                    if(bitmap != null)
                                                        imageView.setImageBitmap(bitmap);
                                                    else
                                                        imageView.setImageBitmap(defaultCover);
                                                }
                                            }
                                        }
                                    });
                                }
                                // The item is marked SUCCESS even when decoding failed; the
                                // SUCCESS case in getView then shows the default cover for a null
                                // bitmap.
                                fBookItem.coverStatus = CoverStatus.SUCCESS;
                                fBookItem.book.cover = bitmap;
                            }
                        }
                        CoverDownloadCallback callback = new CoverDownloadCallback();
                        callback.view = view;
                        callback.position = position;

                        // The client comes from JNIHttpDriver the first time and is kept in the
                        // field after that.
                        if(httpClient == null)
                            httpClient = JNIHttpDriver.GetHttpClient();

                        Request request = new Request.Builder().url(b.url).build();
                        Call call = httpClient.newCall(request);
                        call.enqueue(callback);
                    }
                    break;
                }
                // SUCCESS with a null cover shows the default.
                case SUCCESS:
                {
                    if(b.book.cover != null)
                        imageView.setImageBitmap(b.book.cover);
                    else
                        imageView.setImageBitmap(defaultCover);
                    break;
                }
                case FAILED:
                    imageView.setImageBitmap(defaultCover);
                    break;
            }

            return view;
        }

        /**
         * Rebuilds items from a new list of books while keeping per-row state. For each book it
         * takes the cover, selection and url from the matching old row, reads the book state from
         * the database and places ad rows at the indices the loader reserves. At the end it sets
         * the empty-shelf hint and notifies the list.
         */
        public void setBooks(List<AppState.Book> books)
        {
            // Column index of BookState in the book table, found with one probe query. It stays -1
            // if there is no database, the query fails or the column is absent, and then the
            // per-book lookups are skipped.
            int     bookStateColIdx     = -1;
            AppMain.DbHolder holder                  = AppMain.getInstance().getDatabase();
            if(holder.db != null)
            {
                // Each database access holds holder.lock and releases it in finally.
                holder.lock.lock();
                Cursor  cur             = null;
                try
                {
                    cur = holder.db.rawQuery("SELECT * FROM book", null);
                    bookStateColIdx = cur.getColumnIndex("BookState");
                }
                catch(Exception e)
                {

                }
                finally
                {
                    if(cur != null)
                        cur.close();
                    holder.lock.unlock();
                }
            }

            ArrayList<Object>   newList = new ArrayList<>();
            for(AppState.Book book : books)
            {
                Bitmap srcCover         = book.cover;
                boolean selected        = false;
                String  url             = null;

                //取回原有的数据
                for(int i = items.size() - 1; i >= 0; i--)
                {
                    // Matches on name and author. The matched row is removed from the old list, so
                    // a later duplicate book cannot take the same row's state.
                    Object object = items.get(i);
                    if(!(object instanceof BookItem))
                        continue;

                    BookItem item = (BookItem) object;
                    if(book.name.compareTo(item.book.name) == 0 && book.author.compareTo(item.book.author) == 0)
                    {
                        // The newly loaded cover wins; the old row's bitmap is used only when the
                        // new book has none.
                        if(srcCover == null)
                            srcCover = item.book.cover;
                        selected    = item.selected;
                        url         = item.url;

                        items.remove(i);
                        break;
                    }
                }

                //创建BookItem
                BookItem    bookItem = new BookItem();
                bookItem.book = book;
                bookItem.book.cover = srcCover;
                // A row with a cover starts as SUCCESS and is not loaded again; otherwise getView
                // starts a load.
                bookItem.coverStatus = srcCover != null ? CoverStatus.SUCCESS : CoverStatus.INVALID;
                bookItem.selected = selected;
                bookItem.url = url;
                bookItem.offShelf = AppUtil.isBookBusy(book.name, book.author, null);

                //读取bookState
                if(bookStateColIdx != -1 && holder.db != null)
                {
                    holder.lock.lock();
                    Cursor  cur     = null;
                    try
                    {
                        // The state comes from the first row with this BookName.
                        String stmt = "SELECT * FROM book WHERE BookName=?";
                        String[] args = {book.name};
                        cur = holder.db.rawQuery(stmt, args);
                        if(cur.moveToNext())
                            bookItem.state = AppState.BookState.fromCode(cur.getInt(bookStateColIdx));
                    }
                    catch(Exception e)
                    {

                    }
                    finally
                    {
                        if(cur != null)
                            cur.close();
                        holder.lock.unlock();
                    }
                }

                //广告
                if(adLoader != null && adLoader.hasAdAt(newList.size()))
                {
                    // Ads go in by absolute index: before each book is added, an ad the loader has
                    // for the next index is placed there. Example: ads at 0 and 3 with books A, B
                    // and C give ad, A, B, ad, C.
                    AdManager2.AdItem  item = adLoader.getAdItem(newList.size());
                    if(item != null)
                        newList.add(item);
                }
                newList.add(bookItem);
            }
            // Old rows that matched no book are dropped here.
            items   = newList;

            // The hint shows only when there are no books and the book list is visible; on the
            // category tab it stays hidden.
            if(!books.isEmpty() || findViewById(R.id.lvBookList).getVisibility() != View.VISIBLE)
                findViewById(R.id.layoutEmptyShelf).setVisibility(View.GONE);
            else
                findViewById(R.id.layoutEmptyShelf).setVisibility(View.VISIBLE);

            notifyDataSetChanged();
        }
    }
    /**
     * Adapter for the category tab. setCategories replaces its rows from the download's UI task,
     * and loaded records whether any category has had a nonzero book count.
     */
    private class CategoryAdapter extends BaseAdapter
    {
        private ArrayList<CategoryItem>         categories;
        private boolean                         loaded;

        public CategoryAdapter()
        {
            categories  = new ArrayList<>();
            loaded      = false;
        }

        @Override
        public int getCount()
        {
            return categories.size();
        }

        @Override
        public Object getItem(int i)
        {
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            // Each view is inflated once and reused. The click handler reads the tag name from the
            // row's label, so it stays correct after the view is bound to another row.
            if(view == null)
            {
                view = LayoutInflater.from(ActBookShelf.this).inflate(R.layout.item_book_category, null);
                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        String  tag = ((TextView)view.findViewById(R.id.labelItemTag)).getText().toString();
                        Analytics.getInstance().track("UI.Click.ActBookShelf.SelectTag." + tag);

                        Intent  intent = new Intent(ActBookShelf.this, ActBookLib.class);
                        intent.putExtra("TagName", tag);
                        ActBookShelf.this.startActivity(intent);
                        exitEditMode(true);
                    }
                });
            }

            CategoryItem    item    = categories.get(i);
            TextView        tvTag   = (TextView) view.findViewById(R.id.labelItemTag);
            TextView        tvCount = (TextView) view.findViewById(R.id.labelBookCount);
            TextView        tvDetail= (TextView) view.findViewById(R.id.labelDetail);

            tvTag.setText(item.name);
            // A count of 0 is shown as the loading label.
            if(item.bookCount == 0)
                tvCount.setText(R.string.label_book_count_loading);
            else
                tvCount.setText(String.format(getResources().getString(R.string.label_book_count), item.bookCount));
            tvDetail.setText(item.detail);

            ImageView   imageView = (ImageView) view.findViewById(R.id.imgItemCover);
            // Without a cover, the default is shown and the image is requested. On success the
            // bitmap is stored on the item and the list is redrawn, so the next bind shows it.
            // Each bind of a row that still has no cover sends another request.
            if(item.cover != null)
                imageView.setBackgroundDrawable(new BitmapDrawable(item.cover));
            else
            {
                imageView.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_default_novel_cover)));
                String hostAndPath = item.imageUrl.substring("http://".length());
                HttpDispatcher.Request request = new HttpDispatcher.Request(hostAndPath);
                AppMain.getInstance().getDispatcher().enqueue(request, new HttpDispatcher.Callback()
                {
                    @Override
                    public boolean onResult(HttpDispatcher.Request[] requests, int index, HttpConst.State state, int statusCode, byte[] bytes, boolean fromCache)
                    {
                        if(state == HttpConst.State.SUCCESS)
                        {
                            try
                            {
                                item.cover = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                postToUi(new AppState.UiTask()
                                {
                                    @Override
                                    public void execute()
                                    {
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                            catch(Exception e)
                            {
                                Log.e("MyReader.Exception", "ActBookShelf Decode bitmap failed");
                            }
                        }
                        return true;
                    }
                }, true, true, false, -1, HttpConst.Priority.NORMAL);
            }
            return view;
        }

        /**
         * Sets loaded the first time a list arrives with any nonzero bookCount; nothing resets it
         * to false. The list is then copied into categories.
         */
        public void setCategories(List<CategoryItem>  list)
        {
            if(!loaded)
            {
                Iterator<CategoryItem> it = list.iterator();
                while(it.hasNext())
                {
                    CategoryItem    item    = it.next();
                    if(item.bookCount != 0)
                    {
                        loaded  = true;
                        break;
                    }
                }
            }
            categories.clear();
            categories.addAll(list);
            notifyDataSetChanged();
        }

        public boolean  isLoaded()
        {
            return loaded;
        }
    }
    /**
     * One row of the book list: the book, its cover state, its selection in edit mode, an optional
     * direct cover url, its state from the database and the off-shelf flag.
     */
    private class BookItem
    {
        private AppState.Book                  book;
        private CoverStatus         coverStatus;
        private boolean             selected;
        private String              url;
        private AppState.BookState  state;
        private boolean             offShelf;

        /**
         * Rows start as INVALID, so the first bind loads a cover.
         */
        private BookItem()
        {
            coverStatus     = CoverStatus.INVALID;
        }
    }
    /**
     * Shows the bottom toolbar and redraws the rows so they get selector icons and selection
     * listeners.
     */
    private void enterEditMode()
    {
        editMode = true;
        findViewById(R.id.layoutBottmToolbar).setVisibility(View.VISIBLE);
        bookAdapter.notifyDataSetChanged();
    }
    /**
     * Clears every selection, leaves edit mode, resets the select-all label and hides the toolbar.
     * The reload flag decides only whether the adapter is notified, for callers that rebuild the
     * list themselves.
     */
    public void exitEditMode(boolean reload)
    {
        Iterator it = bookAdapter.items.iterator();
        while(it.hasNext())
        {
            Object object = it.next();
            if(!(object instanceof BookItem))
                continue;
            ((BookItem)object).selected = false;
        }

        this.editMode = false;
        if(reload)
            bookAdapter.notifyDataSetChanged();

        ((TextView)findViewById(R.id.tvToolSelectAll)).setText(R.string.label_batch_select_all);
        findViewById(R.id.layoutBottmToolbar).setVisibility(View.GONE);
    }

    /**
     * Starts the category download unless one is already running, in which case it only records a
     * pending refresh, or the categories already have counts, in which case it only redraws.
     */
    private void loadCategories()
    {
        if(categoryLoadThread != null)
        {
            pendingCategoryRefresh  = true;
            return;
        }

        if(categoryAdapter.isLoaded())
        {
            categoryAdapter.notifyDataSetChanged();
            return;
        }

        // The thread only queues the request. The dispatcher callback parses the reply, and a
        // CategoryLoad task applies the result on the UI thread.
        categoryLoadThread = new DelayedDialogThread("ThreadDownloadCategoryItemList")
        {
            @Override
            public void run()
            {
                final String PATH = "res/recommand.json";

                HttpDispatcher  dispatcher = AppMain.getInstance().getDispatcher();
                dispatcher.enqueue(new HttpDispatcher.Request(PATH, true),  new HttpDispatcher.Callback()
                {
                    @Override
                    public boolean onResult(HttpDispatcher.Request[] requests, int index, HttpConst.State state, int statusCode, byte[] data, boolean fromCache)
                    {
                        // UI task that carries the parsed items into categoryAdapter.setCategories
                        // on the main thread.
                        final class CategoryLoad extends AppState.UiTask
                        {
                            private ArrayList<CategoryItem> items;

                            private CategoryLoad()
                            {
                                items   = new ArrayList<>();
                            }
                            @Override
                            public void execute()
                            {
                                categoryAdapter.setCategories(items);
                            }
                        }

                        // Nothing is posted on failure, so the list keeps its current rows, and
                        // onResume tries again because recommendLoaded stays false.
                        if(state == HttpConst.State.SUCCESS)
                        {
                            recommendLoaded        = true;
                            final String    NAME    = "\"name\":";
                            final int       NAME_LEN= NAME.length();
                            final String    URLNAME = "\"imageUrl\":";
                            final int       URLNAME_LEN = URLNAME.length();
                            final String    DETAIL  = "\"detail\":";
                            final int       DETAIL_LEN  = DETAIL.length();
                            final String    QUOTE   = "\"";
                            final int       QUOTE_LEN = QUOTE.length();

                            // If decoding fails, text stays empty, no items are found and an empty
                            // list is posted.
                            String      text    = "";
                            try
                            {
                                text = new String(data, "utf-8");
                            }
                            catch(Exception e)
                            {

                            }

                            CategoryLoad  task = new CategoryLoad();

                            int     caret = 0;
                            while(true)
                            {
                                CategoryItem item   = new CategoryItem();
                                int     nEnd;
                                {
                                    int nameBegin = text.indexOf(NAME, caret);
                                    if(nameBegin == -1)
                                        break;
                                    int nBegin  = text.indexOf(QUOTE, nameBegin + NAME_LEN + 1);
                                    if(nBegin == -1)
                                        break;
                                    nEnd = text.indexOf(QUOTE, nBegin + QUOTE_LEN + 1);
                                    if(nEnd == -1)
                                        break;
                                    item.name = text.substring(nBegin + 1, nEnd);
                                }
                                {
                                    // The imageUrl key is searched after the name value, and caret
                                    // moves past the url so the detail search starts there.
                                    int urlBegin = text.indexOf(URLNAME, nEnd + QUOTE_LEN + 1);
                                    if(urlBegin == -1)
                                        break;
                                    int nBegin  = text.indexOf(QUOTE, urlBegin + URLNAME_LEN + 1);
                                    if(nBegin == -1)
                                        break;
                                    nEnd = text.indexOf(QUOTE, nBegin + QUOTE_LEN + 1);
                                    if(nEnd == -1)
                                        break;
                                    caret   = nEnd + QUOTE_LEN + 1;
                                    item.imageUrl = text.substring(nBegin + 1, nEnd);
                                }
                                {
                                    // Without a detail list the item keeps an empty detail. When a
                                    // list is found, caret moves past its closing bracket, so the
                                    // next record is searched after it.
                                    item.detail = "";
                                    int detailBegin = text.indexOf(DETAIL, caret);
                                    if(detailBegin != -1)
                                    {
                                        caret   = detailBegin + DETAIL_LEN;
                                        int listBegin = text.indexOf('[', caret);
                                        if(listBegin != -1)
                                        {
                                            caret   = listBegin + 1;
                                            int listEnd = text.indexOf(']', caret);
                                            if(listEnd != -1)
                                            {
                                                caret   = listEnd + QUOTE_LEN + 1;
                                                item.detail = text.substring(listBegin + 1, listEnd);
                                                // The list text loses its quotes, has its commas
                                                // turned into bars and is trimmed: "a","b" becomes
                                                // a|b.
                                                item.detail = item.detail.replace(QUOTE, "");
                                                item.detail = item.detail.replace(",", "|");
                                                item.detail = item.detail.trim();
                                            }
                                        }
                                    }
                                }

                                // Book count: the number of local books whose tags contain the
                                // category name, through LIKE with % on both sides, so category X
                                // also counts a tag such as XY. A failure leaves 0, which shows as
                                // loading.
                                AppMain.DbHolder    holder  = AppMain.getInstance().getDatabase();
                                if(holder.db != null)
                                {
                                    Cursor  cur = null;
                                    try
                                    {
                                        holder.lock.lock();
                                        String stmt = "SELECT COUNT(*) FROM book WHERE bookid IN (SELECT book_tag.bookid FROM book_tag WHERE tagid IN(SELECT tagid FROM tag WHERE tag LIKE ?));";
                                        cur = holder.db.rawQuery(stmt, new String[]{"%" + item.name + "%"});
                                        if(cur.moveToNext())
                                            item.bookCount  = cur.getInt(0);
                                    }
                                    catch(Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                    finally
                                    {
                                        if(cur != null)
                                            cur.close();
                                        holder.lock.unlock();
                                    }
                                }
                                task.items.add(item);
                            }

                            // All items are handed over in one task after the scan.
                            postToUi(task);
                        }
                        return true;
                    }

                    // Runs after the request ends, whether or not it succeeded; clearing the field
                    // lets loadCategories start a download again.
                    @Override
                    public void onFinish(HttpDispatcher.Request[] requests)
                    {
                        ActBookShelf.this.categoryLoadThread    = null;
                        // A refresh requested during the download only redraws the current list.
                        if(pendingCategoryRefresh)
                        {
                            postToUi(new AppState.UiTask()
                            {
                                @Override
                                public void execute()
                                {
                                    categoryAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                },
                          true,
                          true,
                          false,
                          -1,
                          HttpConst.Priority.HIGH);
            }
        };
        categoryLoadThread.start();
    }

    /**
     * Starts ActSelectSex for a result once there is a reading book. It does so only if the
     * setting UI.ShowSelectSexAct plus AppState.userSexKey is false and AppState.needSelectSex
     * returns true.
     */
    public synchronized void showSelectSexIfNeeded()
    {
        if(AppMain.getInstance().getReadingBook(false) == null)
            return;

        if(!settings.getBoolean("UI.ShowSelectSexAct" + AppState.userSexKey, false) && AppState.needSelectSex())
        {
            startActivityForResult(new Intent(this, ActSelectSex.class), 7);
            exitEditMode(true);
        }
    }
}
