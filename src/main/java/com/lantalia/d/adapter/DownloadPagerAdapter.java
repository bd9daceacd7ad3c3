/*
 * Supplies the three tabs of a ViewPager, titling each from TAB_TITLES and building a fresh
 * fragment per position with that index in its arguments. The pager gives fragments tags it
 * chooses itself, so every instantiateItem records the tag under its position and every
 * destroyItem drops it. getCurrentFragment then looks up the current page's tag in the fragment
 * manager.
 */
package com.lantalia.d.adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lantalia.browser.BaseFragment;
import com.lantalia.browser.BrowserFragment;
import com.lantalia.browser.DownloadedVideosFragment;
import com.lantalia.browser.UrlDownloaderFragment;

import fb.videocgggft.downloader.video.R;

public class DownloadPagerAdapter extends FragmentPagerAdapter {
    @StringRes
    private static final int[] TAB_TITLES;

    static {
        TAB_TITLES = new int[]{R.string.browserFragmentTitle,
            R.string.urlFragmentTitle,
            R.string.downloadedVideosFragmentTitle};
    }

    private final Context context;
    private FragmentManager fragmentManager;
    /**
     * Maps each currently instantiated page position to its fragment tag; a position that is not
     * instantiated has no entry.
     */
    private SparseArray<String> fragmentTags = new SparseArray<>();

    public DownloadPagerAdapter(Context context, FragmentManager fragmentManager) {
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible tab reach the resumed state,
        // so off-screen tabs stay below it.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    public BaseFragment getCurrentFragment(ViewPager viewPager) {
        return (BaseFragment) fragmentManager.findFragmentByTag(fragmentTags.get(viewPager.getCurrentItem()));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragmentTags.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return TAB_TITLES.length;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The case label and the index argument always match, so position 1 gives a
        // UrlDownloaderFragment with index 1. getCount limits positions to 0 through 2.
        final Bundle bundle = new Bundle(1);
        Fragment fragment = null;
        switch (position) {
            case 0:
                bundle.putInt("index", 0);
                fragment = new BrowserFragment();
                break;
            case 1:
                bundle.putInt("index", 1);
                fragment = new UrlDownloaderFragment();
                break;
            case 2:
                bundle.putInt("index", 2);
                fragment = new DownloadedVideosFragment();
                break;
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return context.getResources().getString(TAB_TITLES[position]);
    }

    @NonNull
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The parent may hand back a fragment the fragment manager already holds rather than a new
        // one from getItem, so the tag is read from whatever it returns.
        Fragment f = (Fragment) super.instantiateItem(container, position);
        fragmentTags.put(position, f.getTag());
        return f;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        // This View overload clears the tag the same way as the ViewGroup one, so either call path
        // keeps fragmentTags in step with the live pages.
        fragmentTags.remove(position);
        super.destroyItem(container, position, object);
    }

    @NonNull
    @Override
    public Object instantiateItem(View container, int position) {
        Fragment f = (Fragment) super.instantiateItem(container, position);
        fragmentTags.put(position, f.getTag());
        return f;
    }
}
