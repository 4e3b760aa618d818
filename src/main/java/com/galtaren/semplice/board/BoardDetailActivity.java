/*
 * Shows one board message in full on its own screen. It reads the message as JSON from the
 * "boardJSON" intent extra and turns it into a BoardResponse with Gson. It then fills the title,
 * author, creation date, appointment start and HTML body, showing the author, appointment and
 * more-info sections only when the matching field is non-null. An app bar offset listener puts the
 * collapsing title into the toolbar once the bar is fully collapsed. Tapping the mark-on-calendar
 * text opens the system calendar's insert screen filled with the appointment.
 */
package com.galtaren.semplice.board;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.galtaren.semplice.R;
import com.galtaren.semplice.building.BoardResponse;
import com.galtaren.semplice.utils.SanFranciscoProBoldTextView;
import com.galtaren.semplice.utils.SanFranciscoProLightTextView;
import com.galtaren.semplice.utils.SanFranciscoProRegularTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BoardDetailActivity extends AppCompatActivity {

    private AppBarLayout abLayout;
    private SanFranciscoProBoldTextView tvTitle, tvAppointmentData, tvAuthor;
    private SanFranciscoProLightTextView tvAppointmentLabel;
    private SanFranciscoProRegularTextView tvMarkOnCalendar, tvMessage;
    private SanFranciscoProBoldTextView tvCollapsingToolbarTitle;
    private SanFranciscoProRegularTextView tvCreatedDate;
    private SanFranciscoProBoldTextView tvShowcaseTitle;
    private RelativeLayout toolbarMaterial, rlAppointment;
    private LinearLayout llAppointment, llAuthor, llMoreInfo;
    private View vDividerAppointment;
    private ImageView ivActionItem;

    private BoardResponse boardMessage;
    private static final int SHOWCASE_DETAIL_REQUEST_ID = 0;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_board_detail);

        // Find views
        abLayout = (AppBarLayout) findViewById(R.id.abLayout);
        // The action icon and toolbar title are looked up inside the toolbar layout, not across
        // the whole activity, so they must come after toolbarMaterial is found.
        toolbarMaterial = (RelativeLayout) findViewById(R.id.toolbarMaterialDefault) ;
        ivActionItem = (ImageView) toolbarMaterial.findViewById(R.id.ivActionItem);
        tvTitle = (SanFranciscoProBoldTextView) toolbarMaterial.findViewById(R.id.tvTitle);
        tvCollapsingToolbarTitle = (SanFranciscoProBoldTextView) findViewById(R.id.tvCollapsingToolbarTitle);
        tvMessage = (SanFranciscoProRegularTextView)findViewById(R.id.tvMessage);
        tvAppointmentData = (SanFranciscoProBoldTextView) findViewById(R.id.tvAppointmentData);
        tvShowcaseTitle = (SanFranciscoProBoldTextView) findViewById(R.id.tvShowcaseTitle);
        tvCreatedDate = (SanFranciscoProRegularTextView) findViewById(R.id.tvCreatedDate);
        tvMarkOnCalendar = (SanFranciscoProRegularTextView) findViewById(R.id.tvMarkOnCalendar);
        tvAuthor = (SanFranciscoProBoldTextView) findViewById(R.id.tvAuthor);
        rlAppointment = (RelativeLayout) findViewById(R.id.rlAppointment);
        vDividerAppointment = findViewById(R.id.vDividerAppointment);
        tvAppointmentLabel = (SanFranciscoProLightTextView) findViewById(R.id.tvAppointmentLabel);
        llAppointment = (LinearLayout) findViewById(R.id.llAppointment);
        llAuthor = (LinearLayout) findViewById(R.id.llAuthor);
        llMoreInfo = (LinearLayout) findViewById(R.id.llMoreInfo);


        // Toolbar configs
        ivActionItem.setVisibility(View.GONE);

        Gson gson = new Gson();
        // Expects the key and JSON shape that BoardFragment writes when it starts this screen; the
        // message object is kept in a field so the calendar click handler can use it later.
        String jsonString = this.getIntent().getStringExtra("boardJSON");
        boardMessage = gson.fromJson(jsonString, BoardResponse.class);
        tvShowcaseTitle.setText(boardMessage.getTitle());
        // The creation date is set only inside this branch, so a message without an author shows
        // neither the author nor the creation date.
        if (boardMessage.getAuthor() != null) {

            llAuthor.setVisibility(View.VISIBLE);

            tvAuthor.setText(String.format("%s %s",
                    boardMessage.getAuthor().getFirstName(),
                    boardMessage.getAuthor().getLastName()));

            tvCreatedDate.setText(boardMessage.getCreatedDateForHuman());
        }

        if (boardMessage.getAppointment() != null) {

            llAppointment.setVisibility(View.VISIBLE);
            // Only the readable start date is shown; the end date is used only when the event is
            // added to the calendar.
            tvAppointmentData.setText(boardMessage.getAppointment().getStartDateForHuman());
        }

        if (boardMessage.getMessage() != null) {

            llMoreInfo.setVisibility(View.VISIBLE);

            // Se il messaggio e formattato in html
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvMessage.setText(Html.fromHtml(boardMessage.getMessage(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                tvMessage.setText(Html.fromHtml(boardMessage.getMessage()));
            }
        }

        abLayout.addOnOffsetChangedListener(new AppBarLayout.BaseOnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                // Offset 0 means the bar is fully expanded, and the toolbar title is left as it
                // is. With a total scroll range of 300, an offset of -300 counts as collapsed and
                // copies the title, while -150 clears it.
                if (verticalOffset == 0) {
                } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
                    // Collapsed toolbar
                    tvTitle.setText(tvCollapsingToolbarTitle.getText().toString());
                } else {
                    tvTitle.setText("");
                }

            }
        });


        tvMarkOnCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    //Inserimento evento nel calendario

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    // A message without an appointment, or a date that does not parse, throws
                    // here; the exception is caught below and only logged, so nothing opens.
                    Date startDate = sdf.parse(boardMessage.getAppointment().getStartDate());
                    Date endDate = sdf.parse(boardMessage.getAppointment().getEndDate());

                    // The Calendar objects only turn each Date into epoch milliseconds for the
                    // intent extras.
                    Calendar startTime = Calendar.getInstance();
                    startTime.setTime(startDate);

                    Calendar endTime = Calendar.getInstance();
                    endTime.setTime(endDate);

                    // ACTION_INSERT on the events URI opens the calendar app's event editor,
                    // filled with the begin and end times, the description as the title, and busy
                    // availability; the user still confirms the save there.
                    Intent i = new Intent(Intent.ACTION_INSERT)
                            .setData(CalendarContract.Events.CONTENT_URI)
                            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime.getTimeInMillis())
                            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
                            .putExtra(CalendarContract.Events.TITLE, boardMessage.getAppointment().getDescription())
                            .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);

                    startActivity(i);
                } catch (Exception e) {

                    Log.i("BoardDetailActity", "Tentando di salvare evento sul calendario " + e.getMessage());

                }




            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();



    }

    @Override
    protected void onPause() {
        super.onPause();

    }

}
