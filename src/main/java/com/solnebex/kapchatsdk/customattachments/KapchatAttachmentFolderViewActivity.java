/*
 * Lets the user pick one image from the device's MediaStore, browsing by folder. onCreate queries
 * every external image once, groups them by bucket display name, keeps the first path seen in each
 * bucket as its cover, and shows those folders in a two-column grid. Tapping a folder calls
 * subItemList, which queries only that bucket and swaps in the image adapter. isHome records which
 * of the two levels is showing, so Back and Up either return to the folders or close the screen.
 * Tapping an image calls returnResults, which sends the path back as the "selectedImage" extra
 * with RESULT_OK.
 */
package com.solnebex.kapchatsdk.customattachments;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solnebex.kapchatsdk.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class KapchatAttachmentFolderViewActivity extends AppCompatActivity {

    ActionBar actionBar = null;
    RecyclerView attachmentListView;
    /**
     * Both queries use these columns; DATA supplies the file path that the adapters load, and the
     * bucket name groups images into folders.
     */
    String[] projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA};
    /**
     * Keyed by bucket display name and filled only in onCreate, so going back to the folder list
     * reuses it without querying again.
     */
    HashMap<String, KapchatBucketData> bucketDataHashMap = new HashMap<>();
    /**
     * Cleared and refilled on each subItemList call; the child adapter holds this same list.
     */
    ArrayList<KapchatGalleryStructure> imagePath = new ArrayList<KapchatGalleryStructure>();
    /**
     * True while the folder grid is showing; false after a folder is opened.
     */
    Boolean isHome = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_kapchat_attachment_folder_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        actionBar = getSupportActionBar();
        // getSupportActionBar returns the toolbar installed just above, so it is not null here.
        actionBar.setElevation(0);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);

        attachmentListView = findViewById(R.id.attachmentListView);

        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // With no selection or sort order, this returns all external images in the provider's
        // default order, and that order decides which image becomes each bucket's cover.
        Cursor cursor = this.getContentResolver().query(images, projection, null, null, null);

        // When there are no images or the cursor is null, the map stays empty and
        // homeFolderlistAdapter sets no adapter, so the list shows nothing.
        if (cursor != null && cursor.getCount() > 0) {

            if (cursor.moveToFirst()) {
                // Column indexes are looked up once, outside the loop, and reused for every row.
                int bucketColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

                int mediaPathColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

                do {
                    // Get the field values
                    String bucket = cursor.getString(bucketColumn);

                    // The first image found in a bucket becomes its cover
                    if (bucketDataHashMap.get(bucket) == null) {
                        // A null display name becomes HashMap's null key, so all such images share
                        // one entry.
                        KapchatBucketData data = new KapchatBucketData();
                        data.setBucketName(bucket);
                        data.setBucketImage(cursor.getString(mediaPathColumn));
                        bucketDataHashMap.put(bucket, data);
                    }


                } while (cursor.moveToNext());
            }

        }
        // The cursor is closed once the scan ends; only the map is kept after that.
        if (cursor != null)
            cursor.close();


        homeFolderlistAdapter();
    }

    /**
     * Rebuilds the folder grid from the cached map and marks the screen as being at the folder
     * level.
     */
    public void homeFolderlistAdapter() {

        isHome = true;
        // Keys are rebuilt from the values on each call, so folders appear in HashMap iteration
        // order, not sorted by name.
        ArrayList<String> bucketKey = new ArrayList<>();

        // When the map is empty, nothing is replaced and the current adapter stays.
        if (bucketDataHashMap != null && bucketDataHashMap.size() > 0) {
            Collection<KapchatBucketData> data = bucketDataHashMap.values();

            Iterator<KapchatBucketData> it = data.iterator();

            while (it.hasNext()) {
                KapchatBucketData attachmentBucketData = it.next();
                bucketKey.add(attachmentBucketData.getBucketName());
            }


            KapchatAttachmentFolderListAdapter folderListAdapter = new KapchatAttachmentFolderListAdapter(this, bucketDataHashMap, bucketKey);
            // A fresh two-column grid manager is set on each call; subItemList keeps it and only
            // swaps the adapter.
            GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
            attachmentListView.setLayoutManager(layoutManager);
            attachmentListView.setAdapter(folderListAdapter);

        }
    }

    /**
     * Lists the images of one bucket, sorted by folder name. Any exception is caught here, and the
     * cursor is always closed.
     */
    public void subItemList(String folderName) {

        Cursor cursor = null;
        try {
            // The flag is cleared before the query, so Back leads to the folder grid even if the
            // query fails.
            isHome = false;
            // Single quotes are doubled so the name stays a valid SQL string literal; for example,
            // Kid's becomes 'Kid''s'.
            folderName = folderName.replace("'", "''");
            String selection = "bucket_display_name = '" + folderName + "'";
            Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            cursor = this.getContentResolver().query(images, projection, selection, null, null);
            // The shared list is emptied before it is refilled, so images from a previously opened
            // folder do not remain.
            imagePath.clear();
            Log.i("ListingImages", " query count=" + cursor.getCount());

            if (cursor != null && cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {
                    int bucketColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    int dateColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                    int mediaPathColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

                    do {
                        // Get the field values
                        String bucket = cursor.getString(bucketColumn);
                        // DATE_TAKEN is read as a String and stored as is; it is only logged and
                        // copied into the entry.
                        String date = cursor.getString(dateColumn);
                        Log.i("filter", " bucket=" + bucket + "  date_taken=" + date + "  media " + cursor.getString(mediaPathColumn));

                        KapchatGalleryStructure attachmentBucketData = new KapchatGalleryStructure();
                        attachmentBucketData.setDate(date);
                        attachmentBucketData.setName(cursor.getString(mediaPathColumn));
                        attachmentBucketData.setFoldername(bucket);
                        // Every entry built here is tagged "img" and has a non-null path name, so
                        // the child adapter draws each one as an image.
                        attachmentBucketData.setType("img");
                        imagePath.add(attachmentBucketData);

                    } while (cursor.moveToNext());
                }

                // Collections.sort is stable. Every row here matches the same bucket name, so the
                // images keep the order the query returned them in.
                Collections.sort(imagePath, new Comparator<KapchatGalleryStructure>() {
                    @Override
                    public int compare(KapchatGalleryStructure p1, KapchatGalleryStructure p2) {
                        return p1.getFoldername().trim().compareToIgnoreCase(p2.getFoldername().trim());
                    }
                });

                KapchatAttachmentChildAdapter attachmentListAdapter = new KapchatAttachmentChildAdapter(this, imagePath);
                // Only the adapter changes; the grid layout manager set by homeFolderlistAdapter
                // stays.
                attachmentListView.setAdapter(attachmentListAdapter);

            }
        } catch (Exception e) {
            // Any failure is only printed, and the list keeps whatever adapter it had before.
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Puts the path into the intent that launched this activity, so any extras it arrived with go
     * back to the caller as well.
     */
    public void returnResults(String selectedImage){

        Intent intent=getIntent();
        intent.putExtra("selectedImage", selectedImage);
        setResult(RESULT_OK,intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow is sent through onBackPressed, so it behaves exactly like the
        // Back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {

        // Inside a folder, Back returns to the folder grid. At the folder grid, the activity
        // finishes without setting a result, so the caller gets RESULT_CANCELED.
        if (!isHome) {
            homeFolderlistAdapter();
        } else {
            finish();
        }

    }
}
