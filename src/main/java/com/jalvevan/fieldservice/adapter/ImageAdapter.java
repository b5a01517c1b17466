/*
 * Shows image files, given by path, as ImageViews. Each getView decodes its file again, with no
 * reuse or caching, and sizes the view to the parent's measured height, scaling the width to keep
 * the aspect ratio. getItem returns the position, not the path.
 */
package com.jalvevan.fieldservice.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.List;

public class ImageAdapter extends BaseAdapter {

    private List<String> FileList;
    /**
     * Never assigned in this class, so it stays 0, and setBackgroundResource(0) gives the view no
     * background.
     */
    int mGalleryItemBackground;
    private Context mContext;

    public ImageAdapter(Context context, List<String> fileList) {
        mContext = context;
        FileList = fileList;
    }

    @Override
    public int getCount() {
        return FileList.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ImageView imageView = new ImageView(mContext);

        Bitmap bm = BitmapFactory.decodeFile(FileList.get(position).toString());
        imageView.setImageBitmap(bm);
        // A missing or undecodable file shows as an empty view.
        if (bm == null) return imageView;

        // Scale the image to the parent's height, keeping its aspect ratio
        double res = (double) parent.getMeasuredHeight() / bm.getHeight();
        // For example, a parent 250 high and a bitmap 1000 wide by 500 high give a scale of 0.5
        // and a 500 by 250 view. A parent not yet measured has height 0 and gives a 0 by 0 view.
        int h = (int) (bm.getHeight() * res);
        int w = (int) (bm.getWidth() * res);

        imageView.setLayoutParams(new Gallery.LayoutParams(w, h));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setBackgroundResource(mGalleryItemBackground);

        return imageView;
    }
}
