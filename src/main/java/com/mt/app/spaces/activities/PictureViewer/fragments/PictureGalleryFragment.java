/*
 * Pages through a list of pictures in a ViewPager, with one PictureFullViewFragment per page. The
 * list and start position come from the arguments, or from saved state, under "urls" and "pos".
 * The activity title shows the 1-based page number and the list size. On each page change, the
 * previous page's GIF is stopped and the new page's GIF is started.
 */
package com.mt.app.spaces.activities.PictureViewer.fragments;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mt.app.spaces.Files.PictureModel;
import com.mt.app.spaces.R;

import java.util.ArrayList;

@TargetApi(9)
public class PictureGalleryFragment extends Fragment implements ViewPager.OnPageChangeListener {
    private ArrayList<PictureModel> mList;
    private ViewPager mPager;
    private PicturesAdapter mAdapter;
    /**
     * Index of the last selected page; onPageSelected uses it to find the page to stop before
     * overwriting it.
     */
    private int mCurrentItem = 0;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.picture_viewer, container, false);
        mPager = (ViewPager)view.findViewById(R.id.pager);

        // On first creation the arguments hold the list and position; after a restore the saved
        // state is read instead, so one of the two must be non-null.
        if(savedInstanceState == null)
            savedInstanceState = getArguments();

        setList(savedInstanceState.getParcelableArrayList("urls"));

        // The adapter uses the activity's fragment manager, so the page fragments are registered
        // with the activity rather than with this fragment.
        mAdapter = new PicturesAdapter(getActivity().getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(savedInstanceState.getInt("pos", 0));
        mCurrentItem = mPager.getCurrentItem();
        mPager.setOnPageChangeListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title counts pages from 1, so index 0 shows as page 1.
        setTitle(mPager.getCurrentItem() + 1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("urls", mList);
    }

    public void setList(ArrayList<PictureModel> list) {
        mList = list;
        if(mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    public PictureModel getCurrentPicture() {
        return mList.get(mPager.getCurrentItem());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        setTitle(position+1);

        // instantiateItem returns the existing fragment for a position or creates one. The old
        // page's GIF is stopped before mCurrentItem moves to the new position.
        PictureFullViewFragment frag = (PictureFullViewFragment)mAdapter.instantiateItem(mPager, mCurrentItem);
        if(frag != null)
            frag.stop();
        mCurrentItem = position;
        frag = (PictureFullViewFragment)mAdapter.instantiateItem(mPager, mCurrentItem);
        if(frag != null)
            frag.start();
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    private void setTitle(int position) {
        getActivity().setTitle(position + " " + getActivity().getString(R.string.from) + " " + mList.size());
    }

    private class PicturesAdapter extends FragmentPagerAdapter {
        public PicturesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Creates each page's fragment from the list entry at that position;
            // FragmentPagerAdapter reuses a fragment it already made for that position.
            return PictureFullViewFragment.create(mList.get(position));
        }

        @Override
        public int getCount() {
            return mList.size();
        }
    }
}
