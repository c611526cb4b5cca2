/*
 * ViewPager that creates its two RecyclerViews itself and serves them through a fixed two-page
 * adapter. Page 0 is listViewOne with the queue tab title; page 1 is listViewTwo with the related
 * tab title. The pages are the same view objects for the pager's whole life, so callers can set
 * adapters on them through the getters at any time.
 */
package com.valbetec.stream.music.ui.player;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.floating.tube.player.R;

/**
 * The pane under the player: two pages, the play queue and the related videos.
 */
public class PlayerInfoView extends ViewPager {
    private final RecyclerView listViewOne;
    private final RecyclerView listViewTwo;

    public PlayerInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listViewOne = new RecyclerView(context);
        listViewTwo = new RecyclerView(context);
        final RecyclerView[] pages = {listViewOne, listViewTwo};
        final int[] titles = {R.string.queue_tab, R.string.related_tab};
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the view itself as the page key, so identity is the
                // match.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The pager may destroy a page and create it again later; re-adding the same
                // RecyclerView works because destroyItem removed it from the container first.
                container.addView(pages[position]);
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getContext().getString(titles[position]);
            }
        });
    }

    public RecyclerView getListViewOne() {
        return listViewOne;
    }

    public RecyclerView getListViewTwo() {
        return listViewTwo;
    }

    /**
     * Adds rather than replaces, so earlier listeners stay registered.
     */
    public void setOnPageChangedListener(OnPageChangeListener listener) {
        addOnPageChangeListener(listener);
    }
}
