package com.lorsalix.myreader.UIExt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A list that starts a refresh when it is pulled down from its top.
 */
public class PullToRefreshListView extends ListView
{
    public interface RefreshListener
    {
        void onRefresh();
    }

    public interface ScrollCallBack
    {
        void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    private RefreshListener refreshListener;
    private boolean         refreshing;
    private float           pullStartY      = -1;

    public PullToRefreshListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setonRefreshListener(RefreshListener listener)
    {
        refreshListener = listener;
    }

    public void setOnScrollCallBack(final ScrollCallBack callBack)
    {
        setOnScrollListener(new OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                callBack.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }

    public boolean isRefreshing()
    {
        return refreshing;
    }

    /** Starts a refresh as a pull does; nothing while one runs. */
    public void onRefreshStart()
    {
        if(refreshing)
            return;
        refreshing = true;
        if(refreshListener != null)
            refreshListener.onRefresh();
    }

    public void completeRefresh()
    {
        refreshing = false;
    }

    /**
     * A pull is a move down of a fifth of the list's height that starts with the top row showing.
     * The list watches it before its rows take the touch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        boolean atTop = getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
        switch(event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                pullStartY = atTop ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_UP:
                if(pullStartY >= 0 && event.getY() - pullStartY > getHeight() / 5f)
                    onRefreshStart();
                pullStartY = -1;
                break;
        }
        return super.dispatchTouchEvent(event);
    }
}
