/*
 * Turns a list of board messages into clickable rows, showing each message's title and
 * human-readable date and colouring the row by its read flag. It works on the list it is given
 * rather than a copy, so the owning screen changes rows by changing that list and then notifying.
 * A tap serialises the row's message to JSON with Gson and opens BoardDetailActivity with it under
 * the "boardJSON" extra.
 */
package com.galtaren.semplice.board;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.galtaren.semplice.R;
import com.galtaren.semplice.building.BoardResponse;
import com.galtaren.semplice.utils.SanFranciscoProBoldTextView;
import com.galtaren.semplice.utils.SanFranciscoProRegularTextView;

import java.util.ArrayList;

public class BoardAdapter extends RecyclerView.Adapter<BoardAdapter.ShowcasesViewHolder> {

    /**
     * The empty initial list is replaced by the constructor's argument.
     */
    private ArrayList<BoardResponse> boardMessages = new ArrayList<>();
    private LayoutInflater layoutInflater;
    private Context context;

    public BoardAdapter (Context context, ArrayList<BoardResponse> boardMessages) {
        this.context = context;
        this.boardMessages = boardMessages;
        this.layoutInflater =  LayoutInflater.from(context);
    }

    public static class ShowcasesViewHolder extends RecyclerView.ViewHolder {

        public SanFranciscoProBoldTextView tvTitle;
        public SanFranciscoProRegularTextView tvDate;
        public ImageView ivArrowRight;

        public ShowcasesViewHolder(View v) {
            super(v);
            tvTitle = (SanFranciscoProBoldTextView) v.findViewById(R.id.tvTitle);
            tvDate = (SanFranciscoProRegularTextView) v.findViewById(R.id.tvDate);
            ivArrowRight = (ImageView) v.findViewById(R.id.ivArrowRight);
        }
    }

    @Override
    public ShowcasesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The row layout's root must be a RelativeLayout or this cast throws; attachToRoot is
        // false because RecyclerView adds the view itself, while parent still supplies the layout
        // params.
        RelativeLayout v = (RelativeLayout) layoutInflater.inflate(R.layout.adapter_row_showcase, parent, false);
        return new ShowcasesViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ShowcasesViewHolder holder, int position) {

        final BoardResponse boardMessage = boardMessages.get(position);

        holder.tvTitle.setText(boardMessage.getTitle());

        // Read messages get the corporate colour and the blue arrow, unread ones the dark colour
        // and the plain arrow; both branches set both values because a recycled holder keeps
        // whatever its previous row set.
        if (boardMessage.isRead()) {
            holder.tvTitle.setTextColor(ContextCompat.getColor(context, R.color.corporate));
            holder.ivArrowRight.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_arrow_right_blue));
        } else {
            holder.tvTitle.setTextColor(ContextCompat.getColor(context, R.color.mine_shaft));
            holder.ivArrowRight.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_arrow_right));
        }

        holder.tvDate.setText(boardMessage.getCreatedDateForHuman());

        // Each bind replaces the earlier listener, and the new one captures this position's
        // message, so a recycled row opens the item it currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go to activity detail passing json for obj:
                Intent intent = new Intent(context, BoardDetailActivity.class);
                Gson gson = new Gson();
                Bundle bundle = new Bundle();
                bundle.putString("boardJSON", gson.toJson(boardMessage));
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return boardMessages.size();
    }
}
