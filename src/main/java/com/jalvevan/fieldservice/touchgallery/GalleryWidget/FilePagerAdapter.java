/*
 * Builds each page as a FileTouchImageView decoded from the path at that position and adds it to
 * the container at full size. It returns the view itself as the page key, matching
 * BasePagerAdapter's isViewFromObject.
 */
package com.jalvevan.fieldservice.touchgallery.GalleryWidget;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.jalvevan.fieldservice.touchgallery.TouchView.FileTouchImageView;

import java.util.List;

/**
 * One page per image file path.
 */
public class FilePagerAdapter extends BasePagerAdapter {

    public FilePagerAdapter(Context context, List<String> paths) {
        super(context, paths);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        FileTouchImageView view = new FileTouchImageView(mContext);
        view.setUrl(mResources.get(position));
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }
}
