/*
 * Shows the images of one gallery folder in a RecyclerView, one cell per KapchatGalleryStructure.
 * An entry with a usable name is drawn as an image loaded from that file path. Any other entry is
 * drawn as a text heading. Tapping an image hands its path to the hosting
 * KapchatAttachmentFolderViewActivity through returnResults, which ends that screen. Every cell is
 * one third of the display width tall, using a display looked up once in the constructor.
 */
package com.solnebex.kapchatsdk.customattachments;

import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solnebex.kapchatsdk.R;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class KapchatAttachmentChildAdapter extends RecyclerView.Adapter<KapchatAttachmentChildAdapter.viewholder> {
    Context context;
    ArrayList<KapchatGalleryStructure> imagelist;
    /**
     * Set in the constructor and read by each viewholder constructor; viewholder is an inner
     * class, so it can reach this field.
     */
    Display display = null;

    public KapchatAttachmentChildAdapter(Context context, ArrayList<KapchatGalleryStructure> imagelist) {
        this.context = context;
        this.imagelist = imagelist;
        display=((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    }

    @Override
    public viewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_kapchat_attachment_child_list, parent, false);
        return new viewholder(view);
    }

    @Override
    public void onBindViewHolder(final viewholder holder, final int position) {

        // An entry is drawn as an image unless its name is null or equals "foldername" ignoring
        // case. For example, a name of "/sdcard/DCIM/a.jpg" gives an image cell, while a null name
        // with folder name "Camera" gives a heading reading "Camera".
        if (imagelist.get(position).getName() != null && !imagelist.get(position).getName().equalsIgnoreCase("foldername")) {

            File imgFile = new File(imagelist.get(position).getName());
            if (imgFile.exists()) {
                // skipMemoryCache keeps decoded bitmaps out of Glide's memory cache, centerCrop
                // fills the cell, and the no-preview drawable shows while the file loads.
                Glide.with(context).load(imgFile).asBitmap().skipMemoryCache(true).centerCrop().placeholder(R.drawable.kapchat_nopreview).into(holder.cameraImage);
            } else {
                // A recycled cell must not keep the picture of the entry it showed before.
                Glide.clear(holder.cameraImage);
                holder.cameraImage.setImageResource(R.drawable.kapchat_nopreview);
            }

            // All three visibilities are set on every bind because a recycled cell may last have
            // been a heading.
            holder.heading.setVisibility(View.GONE);
            holder.loading.setVisibility(View.GONE);
            holder.cameraImage.setVisibility(View.VISIBLE);

            // The listener captures the position given at bind time and looks up the entry again
            // when it is tapped.
            holder.cameraImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps only have an effect when the adapter's context is the folder view
                    // activity; in any other host they do nothing.
                    if (context instanceof KapchatAttachmentFolderViewActivity) {
                        ((KapchatAttachmentFolderViewActivity) context).returnResults(imagelist.get(position).getName());
                    }
                }
            });


        } else {
            if (imagelist.get(position).getFoldername() != null) {
                holder.heading.setText(imagelist.get(position).getFoldername());
            }
            holder.heading.setVisibility(View.VISIBLE);
            holder.loading.setVisibility(View.GONE);
            holder.cameraImage.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return imagelist.size();
    }

    public class viewholder extends RecyclerView.ViewHolder {
        ImageView cameraImage;
        TextView heading, loading;
        LinearLayout outerLayout;

        public viewholder(View itemView) {
            super(itemView);
            cameraImage = itemView.findViewById(R.id.cameraimg);
            heading = itemView.findViewById(R.id.textheading);
            loading = itemView.findViewById(R.id.loading);
            outerLayout = itemView.findViewById(R.id.outerLayout);

            // Cell height is the display width in pixels divided by three, so a 1080 px wide
            // display gives 360 px tall cells.
            outerLayout.getLayoutParams().height=display.getWidth()/3;
        }
    }
}
