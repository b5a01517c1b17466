/*
 * Holds the resource list shared with subclasses, which build each page in instantiateItem. This
 * class sizes the pager from that list, removes pages when they are destroyed and tracks which
 * page the pager makes primary. setPrimaryItem can arrive repeatedly for the same page, so the
 * adapter compares with the stored position and notifies only on a real change.
 */
package com.jalvevan.fieldservice.touchgallery.GalleryWidget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Pager over a list of resources that remembers the page shown and reports each change.
 */
public abstract class BasePagerAdapter extends PagerAdapter {

    /**
     * Called with the new position after it is stored, so getCurrentPosition already returns it.
     */
    public interface OnItemChangeListener {
        void onItemChange(int currentPosition);
    }

    protected final Context mContext;
    protected final List<String> mResources;
    /**
     * -1 until the pager shows its first page.
     */
    protected int mCurrentPosition = -1;
    private OnItemChangeListener mOnItemChangeListener;

    public BasePagerAdapter(Context context, List<String> resources) {
        mContext = context;
        mResources = resources;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        // Starting from -1, a first call with 0 notifies once. Later calls with 0 are ignored
        // until another page becomes primary.
        if (mCurrentPosition == position) {
            return;
        }
        mCurrentPosition = position;
        if (mOnItemChangeListener != null) {
            mOnItemChangeListener.onItemChange(position);
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Each page object is its view, as isViewFromObject assumes, so it can be removed
        // directly.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // Follows the list's current size; the pager only notices list changes after
        // notifyDataSetChanged.
        return mResources.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    /**
     * A null listener stops notifications, while position tracking continues.
     */
    public void setOnItemChangeListener(OnItemChangeListener listener) {
        mOnItemChangeListener = listener;
    }
}
