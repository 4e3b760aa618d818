/*
 * Shows a list of image Uris full screen in a swipeable pager with a position counter such as 3/7.
 * The starting Intent supplies the list and the first index; the activity hands the list to
 * CustomPagerAdapter and keeps the counter in step with scrolling.
 */
package com.galtaren.semplice.utils;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.galtaren.semplice.R;

import java.util.ArrayList;

/**
 * Full screen image gallery.
 */
public class ImageGalleryActivity extends AppCompatActivity {

    private ViewPager mViewPager;
    private CustomPagerAdapter mCustomPagerAdapter;
    private ArrayList<Uri> images;
    private int mCurrentItem;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);


        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
        );

        mViewPager = (ViewPager) findViewById(R.id.pager);
        final TextView tvPageCounter = (TextView) findViewById(R.id.tvPagecounter);


        // Extras must be present and hold a serializable ArrayList of Uri under the same key as
        // Constants.IMAGES_JSON; if either is missing, a NullPointerException follows below.
        Bundle args = getIntent().getExtras();
        mCurrentItem = args.getInt(Constants.CURRENT_ITEM, 0);
        images = (ArrayList) args.getSerializable("imagesJson");

        mCustomPagerAdapter = new CustomPagerAdapter(ImageGalleryActivity.this, images);

        mViewPager.setAdapter(mCustomPagerAdapter);

        mViewPager.setCurrentItem(mCurrentItem);

        // The counter is one-based: with mCurrentItem 0 and 5 images it reads 1/5.
        tvPageCounter.setText((mCurrentItem + 1) + "/" + images.size());

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled reports the leftmost visible page, so during a swipe from page 0
                // to page 1 the counter stays 1/5 until page 1 has fully settled.
                tvPageCounter.setText((position + 1) + "/" + images.size());
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }
        });
    }


}
