/*
 * Stand-in for the Banner library's Banner view (not served by any registry here). Own code
 * written from the app's calls.
 */
package com.ms.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ms.banner.holder.BannerViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A swipeable row of pages (a ViewPager filling this layout). Set it up with setPages and
 * setCurrentPage, then start(). While started and attached, auto play moves to the next page
 * (wrapping round) every few seconds.
 */
public class Banner extends FrameLayout {

    private static final long AUTO_PLAY_DELAY_MS = 3000;

    private final ViewPager viewPager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = viewPager.getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % adapter.getCount());
            }
            handler.postDelayed(this, AUTO_PLAY_DELAY_MS);
        }
    };

    private PagerAdapter pagesAdapter;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private boolean autoPlay = true;
    private boolean started;
    private int currentPage;

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Banner setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        scheduleAutoPlay();
        return this;
    }

    /**
     * Pages shown from the next start(), one per item, each built by the holder.
     */
    public <T> Banner setPages(List<T> pages, final BannerViewHolder<T> holder) {
        final List<T> items = new ArrayList<>(pages);
        pagesAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = holder.createView(container.getContext(), position, items.get(position));
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        };
        return this;
    }

    /**
     * Accepted for the caller's sake; this stand-in draws no page indicator.
     */
    public Banner setBannerStyle(int bannerStyle) {
        return this;
    }

    /**
     * The page start() opens.
     */
    public Banner setCurrentPage(int page) {
        currentPage = page;
        return this;
    }

    /**
     * Shows the pages from setPages at the page from setCurrentPage, and starts auto play if on.
     */
    public void start() {
        viewPager.setAdapter(pagesAdapter);
        viewPager.setCurrentItem(currentPage, false);
        started = true;
        scheduleAutoPlay();
    }

    /**
     * Replaces the previous page change listener.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        if (pageChangeListener != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        pageChangeListener = listener;
        if (listener != null) {
            viewPager.addOnPageChangeListener(listener);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleAutoPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(nextPage);
        super.onDetachedFromWindow();
    }

    private void scheduleAutoPlay() {
        handler.removeCallbacks(nextPage);
        if (started && autoPlay && isAttachedToWindow()) {
            handler.postDelayed(nextPage, AUTO_PLAY_DELAY_MS);
        }
    }
}
