/*
 * Turns the shelf ad settings into a one-item AdQueue, which an AdSlotLoader reads by row
 * position. hasAdAt tests a row, and prepareAdAt records an AdItem for it. requestAdAt later hands
 * that item to the listener on the main thread, and inflateAd builds its placeholder view through
 * the listener. A row needs prepareAdAt before requestAdAt or getAdItem return anything for it.
 */
package com.lorsalix.myreader.Driver;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lorsalix.myreader.R;
import com.lorsalix.myreader.util.AdCacheStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the ad network: no ad SDK ships, so an ad is a plain placeholder row that is
 * ready as soon as it is prepared. The shelf's ad (id and row position) comes from the server
 * settings "Ad.BookShelf.Id" and "Ad.BookShelf.Position".
 */
public class AdManager2
{
    private static final AdManager2 instance    = new AdManager2();

    public AdQueue  bookPageAds;

    /**
     * Each call reads the settings again and replaces bookPageAds with a fresh queue, so a loader
     * given an older queue keeps the values it saw.
     */
    public static AdManager2 getInstance()
    {
        AdInfo info     = new AdInfo();
        info.adId       = AdCacheStore.getInstance().getString("Ad.BookShelf.Id", "");
        // An empty or missing id leaves the ad disabled, so no row gets it.
        info.enabled    = !TextUtils.isEmpty(info.adId);
        // A missing or non-numeric position reads as 0, the first row.
        info.position   = AdCacheStore.getInstance().getInt("Ad.BookShelf.Position", 0);
        instance.bookPageAds = new AdQueue();
        instance.bookPageAds.items.add(info);
        return instance;
    }

    public static class AdInfo
    {
        public boolean  enabled;
        public String   adId;
        public int      position;
    }

    public static class AdQueue
    {
        public ArrayList<AdInfo>    items   = new ArrayList<>();
    }

    public static class AdItem
    {
        public int      position;
        public AdInfo   info;
    }

    public enum AdProvider
    {
        PLACEHOLDER
    }

    public interface AdItemListener
    {
        void onAdReady(AdItem adItem);
        View createView(View view, AdProvider adProvider, int layoutId, int type);
    }

    public static class AdSlotLoader
    {
        private final Activity                  activity;
        private final AdQueue                   queue;
        private final AdItemListener            listener;
        /**
         * Prepared items by row position, at most one per row; it lives as long as the loader
         * does.
         */
        private final HashMap<Integer, AdItem>  prepared    = new HashMap<>();

        public AdSlotLoader(Activity activity, String place, AdQueue queue, AdItemListener listener)
        {
            this.activity   = activity;
            this.queue      = queue;
            this.listener   = listener;
        }

        public boolean hasAdAt(int position)
        {
            // A row counts only if its ad is enabled, has an id and sits at exactly that position.
            for(AdInfo info : queue.items)
                if(info.enabled && !TextUtils.isEmpty(info.adId) && info.position == position)
                    return true;
            return false;
        }

        /** Loads the ad of that row. */
        public void prepareAdAt(int position)
        {
            for(AdInfo info : queue.items)
            {
                // A row that is already prepared keeps its first item, so repeat calls add
                // nothing.
                if(info.enabled && info.position == position && !prepared.containsKey(position))
                {
                    AdItem item     = new AdItem();
                    item.position   = position;
                    item.info       = info;
                    prepared.put(position, item);
                }
            }
        }

        /** Hands the prepared ad of that row to the listener, later on the UI thread, as an ad network does. */
        public void requestAdAt(int position)
        {
            final AdItem item = prepared.get(position);
            // An unprepared row gets no callback at all, not a failure.
            if(item != null)
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onAdReady(item);
                    }
                });
        }

        public AdItem getAdItem(int position)
        {
            return prepared.get(position);
        }

        public View inflateAd(View view, int position, AdItem item, AtomicInteger viewType)
        {
            // Tells the caller this row uses view type 1, then asks the listener for an item_ad
            // view whose tvAdText shows the ad id through label_ad.
            viewType.set(1);
            View adView = listener.createView(view, AdProvider.PLACEHOLDER, R.layout.item_ad, 1);
            ((TextView) adView.findViewById(R.id.tvAdText)).setText(activity.getString(R.string.label_ad, item.info.adId));
            return adView;
        }
    }
}
