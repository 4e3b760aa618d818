/*
 * Shows one building passed in as JSON: its name, its address, three tiles that open the
 * repayments, maintenance and documents screens, and a preview of its notice board. Each time the
 * screen resumes it requests the board. onSuccess fills a ViewPager from the reply and starts a
 * Timer that moves the pager forward through a Handler. The pager adapter reads viewPagerData,
 * which onSuccess sets before attaching the adapter. The auto-advance runnable and the page
 * listener share the static currentPage and NUM_PAGES. onPause and onStop cancel the request, and
 * onDestroy stops the timer.
 */
package com.galtaren.semplice.building;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.galtaren.semplice.R;
import com.galtaren.semplice.api.APIAsyncTask;
import com.galtaren.semplice.api.JsonGetRequest;
import com.galtaren.semplice.api.Response;
import com.galtaren.semplice.board.BoardActivity;
import com.galtaren.semplice.board.BoardFragment;
import com.galtaren.semplice.document.DocumentActivity;
import com.galtaren.semplice.maintenance.MaintenanceActivity;
import com.galtaren.semplice.repayment.RepaymentsActivity;
import com.galtaren.semplice.utils.CirclePageIndicator;
import com.galtaren.semplice.utils.Constants;
import com.galtaren.semplice.utils.SanFranciscoProBoldTextView;
import com.galtaren.semplice.utils.SanFranciscoProRegularTextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BuildingDetailActivity extends AppCompatActivity implements APIAsyncTask.Callback {

    /**
     * Passed with the board request and checked in onSuccess to pick out its reply.
     */
    private final static int BUILDING_BOARD_REQUEST_ID = 0;
    /**
     * Sent as the limit query parameter, asking the board endpoint for at most three items.
     */
    private static String API_LIMIT = "3";
    private AppBarLayout abLayout;
    private Bundle bundle;
    private CirclePageIndicator cpiBuildingBoard;
    /**
     * Display density scale, read in onCreate and used to turn the bullet size constant into
     * pixels.
     */
    private float density = 0;
    private LinearLayout llBuildingBoardContainer;
    /**
     * Page count at which the auto-advance wraps. It is static, so all instances of this activity
     * share it.
     */
    private static int NUM_PAGES;
    private PagerAdapter pagerAdapter;
    /**
     * Next page the auto-advance shows, also static. The runnable increments it, and the page
     * listener overwrites it with the selected page.
     */
    private static int currentPage;
    private RelativeLayout rlBuildingBoardHeader;
    private RelativeLayout rlRepayments;
    private RelativeLayout rlMaintenance;
    private RelativeLayout rlDocuments;
    private SharedPreferences settings;
    private AsyncTask asyncTaskBuildingBoard;
    private RelativeLayout toolbarMaterial;
    private SanFranciscoProRegularTextView tvBuildingAddress;
    private SanFranciscoProBoldTextView tvBuildingName;
    private SanFranciscoProRegularTextView tvBuildingCity;
    private SanFranciscoProBoldTextView tvTitle;
    private ViewPager vpBuildingBoard;
    /**
     * Board items from the last non-empty reply, null until one arrives. The pager adapter is
     * attached only once this holds items.
     */
    private ArrayList<BoardResponse> viewPagerData;
    /**
     * Parsed once in onCreate, then read by every click handler and by the board request.
     */
    private Building building;
    private SanFranciscoProRegularTextView tvSeeAll;
    private ImageView ivActionItem;
    /**
     * Advances the pager. Each board load that returns items replaces it, and onDestroy cancels it.
     */
    private Timer swipeTimer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_building_board);

        abLayout = findViewById(R.id.abLayout);
        bundle = getIntent().getExtras();
        cpiBuildingBoard = findViewById(R.id.cpiBuildingBoard);

        density = getResources().getDisplayMetrics().density;

        llBuildingBoardContainer = findViewById(R.id.llBuildingBoardContainer);
        toolbarMaterial = findViewById(R.id.toolbarMaterialDefault);
        tvBuildingName = findViewById(R.id.tvBuildingName);
        tvBuildingAddress = findViewById(R.id.tvBuildingAddress);
        tvBuildingCity = findViewById(R.id.tvBuildingCity);
        tvSeeAll = findViewById(R.id.tvSeeAll);
        // The title and action icon sit inside the included toolbar, so they are looked up on it
        // rather than on the activity. The icon is hidden on this screen.
        tvTitle = toolbarMaterial.findViewById(R.id.tvTitle);
        ivActionItem = toolbarMaterial.findViewById(R.id.ivActionItem);
        ivActionItem.setVisibility(View.GONE);
        rlBuildingBoardHeader = findViewById(R.id.rlBuildingBoardHeader);
        rlDocuments = findViewById(R.id.rlDocuments);
        rlMaintenance = findViewById(R.id.rlMaintenance);
        rlRepayments = findViewById(R.id.rlRepayments);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        vpBuildingBoard = findViewById(R.id.vpBuildingBoard);
        pagerAdapter = new ShowcaseSlidePagerAdapter(getSupportFragmentManager());

        // The extra is the JSON that BuildingsActivity and this class's documents tile write with
        // Gson under the same key. It is decoded back into a Building before any view uses it.
        building = new Gson().fromJson(bundle.getString("BuildingJSON"), Building.class);
        tvBuildingName.setText(building.getName());
        // Joins three fields as "address, number zip". For address A, number N and zip Z the text
        // is "A, N Z".
        tvBuildingAddress.setText(String.format("%s, %s %s", building.getAddress(), building.getAddressNumber(), building.getZipCode()));

        // Swaps the toolbar title as the header collapses, because the large name view scrolls out
        // of sight.
        abLayout.addOnOffsetChangedListener(new AppBarLayout.BaseOnOffsetChangedListener() {

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // The offset is 0 when the bar is fully expanded and negative while collapsing. The
            // toolbar shows the building name only at full collapse (|verticalOffset| equals the
            // total scroll range) and is blank in between.
            if (verticalOffset != 0) {
                if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()){
                    tvTitle.setText(tvBuildingName.getText().toString());
                } else {
                    tvTitle.setText("");
                }
            }
        }
        });

        // The repayments screen gets the id, name, street and street number as separate string
        // extras.
        rlRepayments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                Bundle bundle = new Bundle();

                intent = new Intent(BuildingDetailActivity.this, RepaymentsActivity.class);
                bundle.putString("buildingId", building.getBuildingId().toString());
                bundle.putString("building_name", building.getName());
                bundle.putString("building_address", building.getAddress());
                bundle.putString("building_address_number", building.getAddressNumber());
                intent.putExtras(bundle);

                startActivity(intent);
            }
        });

        // The maintenance screen gets only the id and the name.
        rlMaintenance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                Bundle bundle = new Bundle();

                intent = new Intent(BuildingDetailActivity.this, MaintenanceActivity.class);
                bundle.putString("buildingId", building.getBuildingId().toString());
                bundle.putString("building_name", building.getName());
                intent.putExtras(bundle);

                startActivity(intent);
            }
        });

        // The documents screen gets the whole building re-encoded as JSON under the key this
        // activity reads, so it can decode the same object.
        rlDocuments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                Gson gson = new Gson();
                Bundle bundle = new Bundle();

                intent = new Intent(BuildingDetailActivity.this, DocumentActivity.class);
                bundle.putString("BuildingJSON", gson.toJson(building));
                intent.putExtras(bundle);

                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so coming back from any of the opened screens reloads the board.
        _apiBuildingBoard();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // cancel(true) asks the task to stop and may interrupt its thread. onResume sends a fresh
        // request.
        if (asyncTaskBuildingBoard != null) {
            asyncTaskBuildingBoard.cancel(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Same cancel as in onPause. Cancelling a task that is already cancelled has no further
        // effect.
        if (asyncTaskBuildingBoard != null) {
            asyncTaskBuildingBoard.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Neither onPause nor onStop touches the timer, so the pager keeps advancing until the
        // activity is destroyed or a new load replaces the timer.
        if (swipeTimer != null) {
            swipeTimer.cancel();
        }
    }

    private void _apiBuildingBoard() {
        Uri.Builder uri = new Uri.Builder();
        // Builds the https path condominium/v1/buildings/{building id}/board with the limit query.
        uri.scheme("https").authority("api.condo-portal.example")
                .appendPath("condominium")
                .appendPath("v1")
                .appendPath("buildings")
                .appendPath(building.getBuildingId().toString())
                .appendPath("board")
                .appendQueryParameter("limit", API_LIMIT);

        JsonGetRequest request = new JsonGetRequest(uri, null);

        // The task is kept so onPause and onStop can cancel it. The reply comes back to this
        // activity's callbacks tagged BUILDING_BOARD_REQUEST_ID.
        asyncTaskBuildingBoard = APIAsyncTask.doRequest(this, request, BoardResponse.class, this, BUILDING_BOARD_REQUEST_ID, true, settings);
    }

    /**
     * Adapter
     */

    private class ShowcaseSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ShowcaseSlidePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Creates a new BoardFragment for each position and hands it that one board item as JSON
         * under "boardJSON". The state adapter may destroy and recreate these fragments as pages
         * scroll away.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            Gson gson;
            Bundle bundle;

            fragment = new BoardFragment();
            gson = new Gson();
            bundle = new Bundle();
            bundle.putString("boardJSON", gson.toJson(viewPagerData.get(position)));

            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            // Reads the list set in onSuccess. The adapter is attached there only after
            // viewPagerData holds items.
            return viewPagerData.size();
        }
    }

    @Override
    public void onConnectionUnvailable() {

    }

    @Override
    public <T> void onSuccess(Response<T> response, int requestId) {
        // The board request is the only one this activity sends, so replies with any other id are
        // ignored.
        if (requestId == BUILDING_BOARD_REQUEST_ID) {
            // Unchecked cast. The items were parsed as BoardResponse because that class was passed
            // to doRequest. A null or empty list starts nothing, and takes down a preview that an
            // earlier load showed.
            viewPagerData = (ArrayList<BoardResponse>) response.getResponseItems();

            if (viewPagerData != null && viewPagerData.size() > 0) {
                // Setting the adapter on each load makes the pager rebuild its pages from the new
                // list. The indicator is then bound to the pager so its bullets follow the page
                // count.
                vpBuildingBoard.setAdapter(pagerAdapter);
                cpiBuildingBoard.setViewPager(vpBuildingBoard);
                llBuildingBoardContainer.setVisibility(View.VISIBLE);
                rlBuildingBoardHeader.setVisibility(View.VISIBLE);

                // The bullet size constant is scaled by density into pixels. For example, 4 at
                // density 2 gives a radius of 8 px.
                cpiBuildingBoard.setRadius(Constants.CONDOMINIUM_POSTS_SLIDER_BULLET_SIZE * density);
                // The listener is set through the indicator. onPageSelected stores the selected
                // page, so the auto-advance continues from wherever the user or the timer left the
                // pager.
                cpiBuildingBoard.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int pos) {
                        currentPage = pos;
                    }
                });

                // Auto start of viewpager
                NUM_PAGES = viewPagerData.size();
                final Handler handler = new Handler();
                // Wraps the counter to 0 once it reaches the page count, shows that page with a
                // smooth scroll, then moves the counter on by one. With three pages, a counter of
                // 3 is reset to 0 before it is used.
                final Runnable update = new Runnable() {
                    public void run() {
                        if (currentPage == NUM_PAGES) {
                            currentPage = 0;
                        }
                        vpBuildingBoard.setCurrentItem(currentPage++, true);
                    }
                };
                // TimerTask runs on the Timer's own thread, so it only posts to the Handler. The
                // page change then runs on the thread that created the Handler. The first swipe
                // comes after 3000 ms and repeats every 3000 ms. The previous load's timer stops.
                if (swipeTimer != null) {
                    swipeTimer.cancel();
                }
                swipeTimer = new Timer();
                swipeTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(update);
                    }
                }, Constants.VIEW_PAGER_NEWS_INTERVAL, Constants.VIEW_PAGER_NEWS_INTERVAL);

                // The see-all link gets its listener only after a non-empty board has loaded. It
                // opens the full board with the building's id and name.
                tvSeeAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent;
                        Bundle bundle = new Bundle();

                        intent = new Intent(BuildingDetailActivity.this, BoardActivity.class);
                        bundle.putString("buildingId", building.getBuildingId().toString());
                        bundle.putString("building_name", building.getName());
                        intent.putExtras(bundle);

                        startActivity(intent);
                    }
                });
            } else if (vpBuildingBoard.getAdapter() != null) {
                // The board was emptied since the last load: the preview goes, as on a first
                // empty load, and the adapter no longer reads the empty list.
                vpBuildingBoard.setAdapter(null);
                llBuildingBoardContainer.setVisibility(View.GONE);
                rlBuildingBoardHeader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Forbidden, failure and unauthorized replies leave the screen unchanged, and no message is
     * shown.
     */
    @Override
    public <T> void onForbidden(Response<T> response, int requestId) {

    }

    @Override
    public <T> void onFailure(Response<T> response, int requestId) {

    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int requestId) {

    }
}
