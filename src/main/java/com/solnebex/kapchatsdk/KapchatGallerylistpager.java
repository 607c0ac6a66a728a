/*
 * Shows the files picked for sending as full-width pages, each with an image preview and an
 * editable caption. Rows are bound from the shared attachment list, and saved captions are read
 * from the "kapchatpreference" preferences under "image" plus the row index. Caption edits are
 * pushed back to the hosting KapchatAttachmentActivity, so the context passed in must be that
 * activity.
 */
package com.solnebex.kapchatsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.solnebex.kapchatsdk.activity.KapchatAttachmentActivity;
import com.solnebex.kapchatsdk.attachments.KapchatAttachmentStructure;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class KapchatGallerylistpager extends RecyclerView.Adapter<KapchatGallerylistpager.viewholder> {

    Context mContext;
    ArrayList<KapchatAttachmentStructure> galleryList;

    public KapchatGallerylistpager(Context context, ArrayList<KapchatAttachmentStructure> selectedFile) {

        mContext = context;
        galleryList = selectedFile;

    }



    public class viewholder extends RecyclerView.ViewHolder {
        EditText imageCaption;
        ImageView selectedImage;

        public viewholder(View itemView) {
            super(itemView);
            imageCaption = itemView.findViewById(R.id.addcaption);
            selectedImage = itemView.findViewById(R.id.selectedimage);

        }
    }

    public static String getMimeType(String url) {
        Log.d("mimetype", "url " + url);

        String type = null;
        // Spaces are escaped before the extension is read from the path, so file names containing
        // spaces still resolve to an extension.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url.replace(" ", "%20"));
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    @Override
    public int getItemCount() {
        return galleryList.size();
    }

    @Override
    public void onBindViewHolder(viewholder viewholder, int position) {

        String filepath = galleryList.get(position).getFilepath();
        String mimeType = KapchatGallerylistpager.getMimeType(filepath);
        // Only paths whose MIME type starts with "image" get a Glide preview. Other files, or
        // those with no known type, keep whatever the layout shows.
        if (mimeType != null && mimeType.split("/")[0].equalsIgnoreCase("image")) {
            try {
                Glide.with(mContext).load(filepath).placeholder(R.drawable.kapchat_nopreview).into(viewholder.selectedImage);
            } catch (Exception ex) {
                // If the load with a placeholder throws, the image is loaded again without one.
                Glide.with(mContext).load(filepath).into(viewholder.selectedImage);
            }
            Log.d("test", "filepathlist  " + filepath);
        }
        SharedPreferences pref = mContext.getSharedPreferences("kapchatpreference", Context.MODE_PRIVATE);

        String captionsaved = pref.getString("image" + position, "");


        viewholder.imageCaption.setText(captionsaved);
        // The caption field's view id is replaced with the row index after the holder has already
        // captured the field.
        viewholder.imageCaption.setId(position);
    }

    @Override
    public viewholder onCreateViewHolder(ViewGroup parent, final int position) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.item_gallerypageritem, parent, false);

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();

        // Each page is as wide as the default display, so a horizontal list shows one attachment
        // at a time.
        view.setLayoutParams(new RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));

        EditText captionValue = view.findViewById(R.id.addcaption);
        captionValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
        captionValue.setRawInputType(InputType.TYPE_CLASS_TEXT);
        captionValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // Text under 200 characters is passed on unchanged. Longer text is trimmed and cut
                // to 200, so a 250-character entry sends its first 200 trimmed characters and the
                // activity shows a limit snackbar.
                if (s.length() < 200) {
                    ((KapchatAttachmentActivity) mContext).textcaption(position, "" + s);
                } else {
                    String trimmed = s.toString().trim();
                    ((KapchatAttachmentActivity) mContext).textcaption(position, trimmed.substring(0, Math.min(200, trimmed.length())));
                    ((KapchatAttachmentActivity) mContext).showSnackbar("You have reached maximum of 200 character");
                }

            }
        });
        return new viewholder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row a distinct view type, so holders are never reused
        // across positions.
        return position;
    }
}
