// Stand-in for com.zeuskartik.mediaslider.MediaSliderActivity (the MediaSlider library): an
// AppCompatActivity that shows image files in a ViewPager, with the page count under them. Only images
// are shown; the title bar and navigation arrows are not drawn (swiping pages instead).
package com.zeuskartik.mediaslider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MediaSliderActivity extends AppCompatActivity {
    private ViewPager pager;
    private TextView count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        pager = new ViewPager(this);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showCount();
            }
        });
        root.addView(pager);
        count = new TextView(this);
        count.setTextColor(Color.WHITE);
        root.addView(count, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
    }

    /** Shows the image files (an empty path gives an empty page), starting at startPosition. */
    public void loadMediaSliderView(ArrayList<String> mediaUrls, String mediaType, boolean isTitleVisible,
                                    boolean isMediaCountVisible, boolean isNavigationVisible, String title,
                                    String titleBackgroundColor, String titleTextColor, int startPosition) {
        List<String> paths = new ArrayList<>(mediaUrls);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return paths.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(container.getContext());
                image.setImageBitmap(decode(paths.get(position)));
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setCurrentItem(startPosition, false);
        count.setVisibility(isMediaCountVisible ? View.VISIBLE : View.GONE);
        showCount();
    }

    /** The index of the page shown. */
    public int getCurrentPosition() {
        return pager.getCurrentItem();
    }

    /** Null when the file is missing or not an image. Read through a stream, as decodeFile needs
     *  java.io internals that the JVM under Robolectric keeps closed. */
    private static Bitmap decode(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    private void showCount() {
        int total = pager.getAdapter().getCount();
        count.setText(total == 0 ? "" : (pager.getCurrentItem() + 1) + "/" + total);
    }
}
