/*
 * Feeds a fixed list of pre-built views to a ViewPager, one page per list index. Each view is
 * added to the pager when its page is instantiated and removed when it is destroyed. The view
 * itself is returned as the page key, so isViewFromObject only needs a reference check.
 */
package com.solmeno.smokeguard.adapter;

import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

    public class MyPagerAdapter extends PagerAdapter {
        //界面列表
        private ArrayList<View> pageview;
        public MyPagerAdapter(ArrayList<View> pageview) {
            this.pageview=pageview;
        }

        @Override
        public int getCount() {
            return pageview.size();
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pageview.get(position));
        }
        //这个方法用来实例化页卡
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pageview.get(position));
            // Returning the same view that was added is what lets isViewFromObject match the page
            // by identity.
            return pageview.get(position);
        }

    }
