/*
 * Hosts a ViewPager with one PictureFullViewFragment per picture. The picture list arrives under
 * "urls" and the start index under "pos", taken from the arguments on first creation and from
 * saved state afterwards; only the list is saved. The activity title shows the 1-based position
 * and the list size. On each page change the previous page's GIF is stopped and the new page's GIF
 * is started.
 */
package com.mt.app.spaces.activities.picture_viewer.fragments;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mt.app.spaces.R;
import com.mt.app.spaces.models.files.PictureModel;

import java.util.ArrayList;

@TargetApi(9)
public class PictureGalleryFragment extends Fragment implements ViewPager.OnPageChangeListener {

    
    private ArrayList<PictureModel> mList;
    private ViewPager mPager;
    private PicturesAdapter mAdapter;
    /**
     * Holds the previously selected index, so onPageSelected can stop that page before switching.
     */
    private int mCurrentItem = 0;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.picture_viewer, container, false);
        this.mPager = (ViewPager) view.findViewById(R.id.pager);

        Bundle bundle;

        if (null == savedInstanceState) {
            bundle = getArguments();
        } else {
            bundle = savedInstanceState;
        }

        // Runs before the adapter exists, so the list is stored without a change notification.
        setList(bundle.getParcelableArrayList("urls"));
        this.mAdapter = new PicturesAdapter(getActivity().getSupportFragmentManager());
        this.mPager.setAdapter(this.mAdapter);

        this.mPager.setCurrentItem(bundle.getInt("pos", 0));
        this.mPager.setOnPageChangeListener(this);
        // Reads the position back from the pager instead of reusing the requested value.
        this.mCurrentItem = this.mPager.getCurrentItem();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // For example, the pager at index 2 of 5 pictures shows "3", the from string and "5".
        setTitle(this.mPager.getCurrentItem() + 1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList("urls", this.mList);
    }

    public void setList(ArrayList<PictureModel> list) {
        this.mList = list;

        if (null != this.mAdapter) {
            this.mAdapter.notifyDataSetChanged();
        }
    }

    public PictureModel getCurrentPicture() {
        return mList.get(this.mPager.getCurrentItem());
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
    }

    @Override
    public void onPageSelected(int i) {
        this.setTitle(i + 1);

        // instantiateItem returns the fragment the manager already holds for that position, or
        // creates one through getItem.
        PictureFullViewFragment fragment = (PictureFullViewFragment) this.mAdapter.instantiateItem(mPager, this.mCurrentItem);
        if (null != fragment) {
            fragment.stop();
        }

        this.mCurrentItem = i;

        fragment = (PictureFullViewFragment) this.mAdapter.instantiateItem(mPager, this.mCurrentItem);
        if (null != fragment) {
            fragment.start();
        }
    }

    private void setTitle(int number) {
        getActivity().setTitle(new StringBuilder().append(number).append(' ').append(getActivity().getString(R.string.from)).append(' ').append(this.mList.size()));
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    private class PicturesAdapter extends FragmentPagerAdapter {

        public PicturesAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            // Each page is built from its picture by the factory, which stores the picture in the
            // fragment's arguments.
            return PictureFullViewFragment.create(mList.get(i));
        }

        @Override
        public int getCount() {
            return mList.size();
        }
    }
}
