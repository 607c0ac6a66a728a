/*
 * Shows one tile per image folder (bucket) in a RecyclerView. The tiles come from a map of
 * KapchatBucketData keyed by folder name and a separate list of keys that fixes their order. Each
 * tile shows the folder name and a cover image loaded with Glide. Tapping the name asks the
 * hosting KapchatAttachmentFolderViewActivity to list that folder's images.
 */
package com.solnebex.kapchatsdk.customattachments;

import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solnebex.kapchatsdk.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

public class KapchatAttachmentFolderListAdapter extends RecyclerView.Adapter<KapchatAttachmentFolderListAdapter.viewholder> {

    Context context;
    HashMap<String, KapchatBucketData> buckets;
    ArrayList<String> bucketKey;
    Display display = null;

    public KapchatAttachmentFolderListAdapter(Context context, HashMap<String, KapchatBucketData> bucketDataHashMap, ArrayList<String> bucketkeys) {
        this.context = context;
        this.buckets = bucketDataHashMap;
        this.bucketKey = bucketkeys;
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    @Override
    public viewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_kapchat_attachment_folder, parent, false);
        return new viewholder(view);
    }

    @Override
    public void onBindViewHolder(final viewholder holder, int position) {

        // Position i shows the bucket stored under key i of the key list. If that key is not in
        // the map, data is null and the recycled cell keeps whatever it showed before.
        final KapchatBucketData data = buckets.get(bucketKey.get(position));

        if (data != null) {
            if (data.getBucketName() != null) {
                holder.folderName.setText(data.getBucketName());
            }
            // The old load is cleared before anything new is drawn, so a bucket with no cover
            // image does not show the previous bucket's picture.
            Glide.clear(holder.imageView);
            if (data.getBucketImage() != null) {
                Glide.with(context).load(data.getBucketImage()).asBitmap().placeholder(R.drawable.kapchat_nopreview).skipMemoryCache(true).centerCrop().into(holder.imageView);
            }

            // Only the name text gets a click listener; tapping the cover image does nothing.
            holder.folderName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context instanceof KapchatAttachmentFolderViewActivity) {
                        ((KapchatAttachmentFolderViewActivity) context).subItemList(data.getBucketName());
                    }
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // The count comes from the map, so the key list must hold at least as many entries, or
        // bucketKey.get(position) throws. The activity builds the keys from the map's own values,
        // which keeps the two sizes equal.
        return buckets.size();
    }

    public class viewholder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView folderName;
        RelativeLayout outerLayout;

        public viewholder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.overviewimage);
            folderName = itemView.findViewById(R.id.foldername);
            outerLayout = itemView.findViewById(R.id.outerLayout);

            // Tile height is half the display width, for example 540 px on a 1080 px display,
            // which suits the two-column grid the activity sets up.
            outerLayout.getLayoutParams().height = display.getWidth() / 2;
        }
    }
}
