package com.cyrilia.cyrilia.coubdownloader.downlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cyrilia.cyrilia.coubdownloader.R;
import com.cyrilia.cyrilia.coubdownloader.util.ShareMedia;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ListViewHolder> {

    private Context context;
    /**
     * Kept as passed, not copied, so pushFront also changes the caller's list.
     */
    List<File> files;

    public ListAdapter(Context context, List<File> files) {
        this.context = context;
        this.files = files;
    }

    @Override
    @NonNull
    public ListAdapter.ListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.down_list_item, parent, false);
        // The root view of down_list_item is cast to CardView, so that layout's root must be one.
        return new ListViewHolder((CardView) v, context, this);
    }

    public static class AsyncLoadThumb extends AsyncTask<ListAdapter.ListViewHolder, Void, Void> {

        WeakReference<ListViewHolder> viewHolder;

        @Override
        protected Void doInBackground(ListViewHolder... listViewHolders) {
            viewHolder = new WeakReference<>(listViewHolders[0]);
            return null;
        }

        /**
         * Runs on the main thread: hides the whole card when bmThumbnail is null, otherwise shows
         * it in the thumbnail view.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            ListViewHolder listViewHolder = viewHolder.get();
            if (listViewHolder != null) {
                if (listViewHolder.bmThumbnail == null)
                    listViewHolder.card.setVisibility(View.GONE);
                else
                    listViewHolder.thumb.setImageBitmap(listViewHolder.bmThumbnail);
            }
        }

    }

    public static class ListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Bitmap bmThumbnail;
        public ImageView thumb;
        public Button shareB;
        public CardView card;
        /**
         * Set on each bind and used by onClick to pick the file.
         */
        public int pos;
        private Context context;
        private ListAdapter listAdapter;

        public ListViewHolder(CardView v, Context context, ListAdapter listAdapter) {
            super(v);
            thumb = v.findViewById(R.id.list_thumb);
            shareB = v.findViewById(R.id.list_share_b);
            card = v;
            this.listAdapter = listAdapter;
            // One listener serves both views; onClick tells them apart by view id, and any id
            // other than the share button's means open.
            shareB.setOnClickListener(this);
            thumb.setOnClickListener(this);
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == shareB.getId()) {
                ShareMedia.share(context, listAdapter.files.get(pos).getAbsolutePath(),
                        "video/*", ShareMedia.Operation.SHARE);

            } else {
                ShareMedia.share(context, listAdapter.files.get(pos).getAbsolutePath(),
                        "video/*", ShareMedia.Operation.OPEN);
            }
        }
    }


    @Override
    public void onBindViewHolder(@NonNull ListAdapter.ListViewHolder holder, int position) {
        holder.pos = position;
        // The iconpng drawable shows until Glide has loaded the file as a bitmap.
        Glide.with(context).asBitmap()
                .load(Uri.fromFile(files.get(position))).apply(new RequestOptions().placeholder(R.drawable.iconpng)).into(holder.thumb);


    }


    @Override
    public int getItemCount() {
        return files.size();
    }


    public void pushFront(File file) {
        files.add(0, file);
        // Reports one inserted row at position 0, matching the single add above.
        notifyItemRangeInserted(0, 1);
    }
}
