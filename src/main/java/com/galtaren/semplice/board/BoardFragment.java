/*
 * Shows one board message as a tappable card with its title and readable creation date. The
 * message arrives as JSON in the fragment's "boardJSON" argument and is parsed with Gson. Tapping
 * the card serializes the parsed message back to JSON and starts BoardDetailActivity with it under
 * the same key.
 */
package com.galtaren.semplice.board;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.galtaren.semplice.R;
import com.galtaren.semplice.building.BoardResponse;
import com.galtaren.semplice.utils.SanFranciscoProBoldTextView;
import com.galtaren.semplice.utils.SanFranciscoProRegularTextView;

public class BoardFragment extends Fragment {

    private static final String TAG = "BoardFragment";
    private SanFranciscoProRegularTextView tvCreationDate;
    private SanFranciscoProBoldTextView tvTitle;
    private BoardResponse boardMessage;

    private Gson gson;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_board, container, false);
        // Arguments must be set before the view is created, with the "boardJSON" string present.
        Bundle args = getArguments();

        gson = new Gson();

        String jsonString = args.getString("boardJSON");
        boardMessage = gson.fromJson(jsonString, BoardResponse.class);

        tvCreationDate = (SanFranciscoProRegularTextView) rootView.findViewById(R.id.tvCreationDate);
        tvTitle = (SanFranciscoProBoldTextView) rootView.findViewById(R.id.tvTitle);


        // "%s" turns a null title or date into the literal text "null" instead of failing.
        tvTitle.setText(String.format("%s", boardMessage.getTitle()));
        tvCreationDate.setText(String.format("%s", boardMessage.getCreatedDateForHuman()));

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent messageDetail = new Intent(getActivity(), BoardDetailActivity.class);

                Bundle boardSelected = new Bundle();
                // Sends the parsed object back through Gson rather than the original string, so
                // the detail screen receives only the fields BoardResponse maps.
                boardSelected.putString("boardJSON", gson.toJson(boardMessage));

                messageDetail.putExtras(boardSelected);
                startActivity(messageDetail);

            }
        });



        return rootView;
    }


}
