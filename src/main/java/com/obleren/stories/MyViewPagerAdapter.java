/*
 * Backs a ViewPager with a list of images. Each page is a new ImageView that Picasso fills from
 * that item's URL; it is added to the container, returned as the page's key, and removed when the
 * pager drops it.
 */
package com.obleren.stories;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * A page per image, shown full size. Pages take no touches, so the ViewPager's touch listener gets
 * them.
 */
class MyViewPagerAdapter extends PagerAdapter {

    private final ArrayList<ImageModel> images;
    private final Context context;

    MyViewPagerAdapter(ArrayList<ImageModel> images, Context context) {
        // Held by reference, so getCount reads the list's size at each call.
        this.images = images;
        this.context = context;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        Picasso.with(context).load(images.get(position).getDownloadUrl()).into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their own view, so identity decides the match.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
