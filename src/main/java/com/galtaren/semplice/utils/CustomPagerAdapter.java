/*
 * Feeds a ViewPager one full-screen image per Uri. Each page is inflated from gallery_pager_item,
 * its ImageView is filled asynchronously by Picasso, and the page view itself serves as the key
 * object the pager tracks.
 */
package com.galtaren.semplice.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.galtaren.semplice.R;

import java.util.ArrayList;

/**
 * Pager Adapter for View Pager in full screen
 */

class CustomPagerAdapter extends PagerAdapter {

    Context mContext;
    LayoutInflater mLayoutInflater;
    /**
     * Held by reference from the constructor; getCount reads its size on each call.
     */
    ArrayList<Uri> mdata;

    public CustomPagerAdapter(Context context, ArrayList<Uri> data) {

        mContext = context;

        mLayoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mdata = data;
    }

    @Override
    public int getCount() {

        return mdata.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        // Identity works because instantiateItem returns the very view it added as the key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.gallery_pager_item, container, false);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
        Picasso.get().load(mdata.get(position)).into(imageView);

        container.addView(itemView);

        return itemView;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // The cast requires the root of gallery_pager_item to be a RelativeLayout; any other root
        // type throws ClassCastException here.
        container.removeView((RelativeLayout) object);

    }


}
