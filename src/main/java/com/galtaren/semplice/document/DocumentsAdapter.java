/*
 * Shows a mixed list of folders and files in a RecyclerView and reports taps to the hosting
 * context. getItemViewType picks the row kind from the document's type: null means a folder,
 * anything else a file. onCreateViewHolder then inflates the matching layout, and onBindViewHolder
 * fills it and installs a click listener. A tapped folder sends a Bundle with its name, and a
 * tapped file sends a Bundle with the whole document as Gson JSON, both through
 * GenericActivityCallback.onItemSelected. The constructor keeps a reference to the caller's list,
 * which is read on every bind.
 */
package com.galtaren.semplice.document;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.galtaren.semplice.R;
import com.galtaren.semplice.utils.Constants;
import com.galtaren.semplice.utils.GenericActivityCallback;
import com.galtaren.semplice.utils.SanFranciscoProMediumTextView;
import com.galtaren.semplice.utils.SanFranciscoProRegularTextView;

import java.util.ArrayList;

public class DocumentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private LayoutInflater layoutInflater;
    private ArrayList<Document> documents = new ArrayList<Document>();
    private GenericActivityCallback activityCallback;

    /**
     * The context must implement GenericActivityCallback, or the cast below throws
     * ClassCastException as soon as the adapter is built.
     */
    public DocumentsAdapter(Context context, ArrayList<Document> documents) {

        this.context = context;
        this.documents = documents;
        this.layoutInflater = LayoutInflater.from(context);
        this.activityCallback = (GenericActivityCallback) context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null only for a view type other than the two that getItemViewType returns.
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case Constants.TYPE_FOLDER:
                RelativeLayout folderRowLayout = (RelativeLayout) layoutInflater.inflate(R.layout.adapter_document_folder_row, parent, false);
                viewHolder = new FolderViewHolder(folderRowLayout);
                break;
            case Constants.TYPE_FILE:
                RelativeLayout fileRowLayout  = (RelativeLayout) layoutInflater.inflate(R.layout.adapter_document_file_row, parent, false);
                viewHolder = new FileViewHolder(fileRowLayout );
                break;
            default:
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Document document = documents.get(position);

        // The holder was created for the view type getItemViewType gave this same position, so the
        // casts below match the row.
        switch (holder.getItemViewType()) {
            case Constants.TYPE_FOLDER:
                FolderViewHolder folderViewholder = (FolderViewHolder) holder;
                folderViewholder.tvName.setText(document.getName());

                // Each bind installs a new listener that replaces the old one, so a recycled row
                // reports the document it shows now, captured through the final local.
                folderViewholder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle selectedFolderData = new Bundle();
                        selectedFolderData.putInt("type", Constants.TYPE_FOLDER);
                        selectedFolderData.putString("folderName", document.getName());
                        activityCallback.onItemSelected(selectedFolderData);
                    }
                });
                break;
            case Constants.TYPE_FILE:
                FileViewHolder fileViewHolder = (FileViewHolder) holder;
                fileViewHolder.tvName.setText(document.getName());

                // The %s format goes through String.valueOf, so a size of 2048 shows as "2048"
                // with no unit added.
                String sizeString = String.format("%s", document.getSize());
                fileViewHolder.tvSize.setText(sizeString);

                // Only these four types set an icon. Generic, Document and Image show none, also
                // in a recycled row that showed another file's icon.
                if (document.getType().equals(SempliceFile.Type.Datasheet)) {
                    Picasso.get().load(R.drawable.icon_file_xls).into(fileViewHolder.ivFile);
                } else if (document.getType().equals(SempliceFile.Type.Pdf)) {
                    Picasso.get().load(R.drawable.icon_file_pdf).into(fileViewHolder.ivFile);
                } else if (document.getType().equals(SempliceFile.Type.Text)) {
                    Picasso.get().load(R.drawable.icon_file_doc).into(fileViewHolder.ivFile);
                } else if (document.getType().equals(SempliceFile.Type.Compressed)) {
                    Picasso.get().load(R.drawable.icon_file_zip).into(fileViewHolder.ivFile);
                } else {
                    Picasso.get().cancelRequest(fileViewHolder.ivFile);
                    fileViewHolder.ivFile.setImageDrawable(null);
                }

                fileViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Gson gson = new Gson();
                        Bundle selectedFileData = new Bundle();
                        selectedFileData.putInt("type", Constants.TYPE_FILE);
                        // The receiver gets a JSON copy of the document, not the object itself,
                        // and must parse it back with Gson to use it.
                        selectedFileData.putString("fileJSON", gson.toJson(document));
                        activityCallback.onItemSelected(selectedFileData);
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return documents.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: a document whose type is SempliceFile.Type.Pdf gets a file row, and one with a
        // null type gets a folder row. File rows therefore always have a non-null type, which the
        // equals calls in onBindViewHolder rely on.
        return this.documents.get(position).getType() != null ? Constants.TYPE_FILE : Constants.TYPE_FOLDER;
    }

    public static class FolderViewHolder extends RecyclerView.ViewHolder {
        public SanFranciscoProMediumTextView tvName;

        public FolderViewHolder(View v) {
            super(v);
            this.tvName = (SanFranciscoProMediumTextView) v.findViewById(R.id.tvName);
        }
    }

    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public SanFranciscoProRegularTextView tvName, tvSize;
        /**
         * Private, yet the enclosing adapter can still read it, because a nested class shares
         * access with its outer class.
         */
        private ImageView ivFile;

        public FileViewHolder(View v) {
            super(v);
            this.tvName = (SanFranciscoProRegularTextView) v.findViewById(R.id.tvName);
            this.tvSize = (SanFranciscoProRegularTextView) v.findViewById(R.id.tvSize);
            this.ivFile = (ImageView) v.findViewById(R.id.ivFile);
        }
    }
}
