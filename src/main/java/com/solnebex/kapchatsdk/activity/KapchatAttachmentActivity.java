/*
 * Shows the file the chat screen passed, keeps captions typed in the pager, and on send stores one
 * outgoing row per file. Captions live in the "kapchatpreference" SharedPreferences under "image"
 * plus the file's position. The pager writes them through textcaption and sendAttachments reads
 * them back by the same index, then clears them. The chat screen gets RESULT_OK either after
 * sending or, carrying a "result" extra, when the storage permission is missing.
 */
package com.solnebex.kapchatsdk.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.solnebex.kapchatsdk.KapchatGallerylistpager;
import com.solnebex.kapchatsdk.KapchatHelper;
import com.solnebex.kapchatsdk.KapchatMessageInsertion;
import com.solnebex.kapchatsdk.KapchatMessageList;
import com.solnebex.kapchatsdk.R;
import com.solnebex.kapchatsdk.attachments.KapchatAttachmentStructure;
import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Previews the picked file with a caption. Send queues it as an outgoing row with status "5",
 * which KapchatUploadService uploads, and returns RESULT_OK to the chat screen.
 */
public class KapchatAttachmentActivity extends AppCompatActivity {
    RecyclerView attachmentPager;
    /**
     * Only one file is ever added, from the "uri" extra, so positions run from 0 to 0.
     */
    ArrayList<KapchatAttachmentStructure> selectedFiles = new ArrayList<>();
    String toJid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kapchat_attachment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing permission still returns RESULT_OK; the "result" extra of "Permission Failed"
        // is what tells the caller it failed.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent();
            intent.putExtra("result", "Permission Failed");
            setResult(RESULT_OK, intent);
            finish();
            return;
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            toJid = "" + extras.getString("tojid", "");
            KapchatAttachmentStructure structure = new KapchatAttachmentStructure();
            structure.setFilepath(extras.getString("uri"));
            selectedFiles.add(structure);
        }
        // Removes captions left from an earlier visit, so the pager starts with empty captions;
        // with no extras the list is empty and nothing is removed.
        clearCaptions();

        attachmentPager = findViewById(R.id.attachmentpager);
        attachmentPager.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        new PagerSnapHelper().attachToRecyclerView(attachmentPager);
        attachmentPager.setAdapter(new KapchatGallerylistpager(this, selectedFiles));

        ImageView sendButton = findViewById(R.id.sendattachment);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAttachments();
            }
        });
    }

    /** Keeps the caption of the file at this position, where the pager reads it back. */
    public void textcaption(int position, String caption) {
        // commit writes at once, so sendAttachments reads the caption even if it runs right after
        // typing.
        getSharedPreferences("kapchatpreference", MODE_PRIVATE).edit().putString("image" + position, caption).commit();
    }

    public void showSnackbar(String msg) {
        Snackbar.make(attachmentPager, msg, Snackbar.LENGTH_SHORT).show();
    }

    /** Stores one outgoing row per file, queued for upload, and returns to the chat screen. */
    public void sendAttachments() {
        SharedPreferences preferences = getSharedPreferences("kapchatpreference", MODE_PRIVATE);
        ArrayList<KapchatMessageList> rows = new ArrayList<>();
        for (int i = 0; i < selectedFiles.size(); i++) {
            String path = selectedFiles.get(i).getFilepath();
            KapchatMessageList row = new KapchatMessageList();
            row.setSendDate(System.currentTimeMillis() + "");
            // The sender JID is the stored user name followed by KapchatHelper.serviceName.
            row.setFromJid(preferences.getString("userName", "") + KapchatHelper.serviceName);
            row.setToJid(toJid);
            row.setMessage(preferences.getString("image" + i, ""));
            row.setMessageType("2");
            // Status "5" leaves the row for KapchatUploadService to upload; the activity itself
            // sends nothing.
            row.setMessageStatus("5");
            row.setMime("" + KapchatGallerylistpager.getMimeType(path));
            row.setMimeurl("0");
            row.setDownload("Yes");
            row.setDownloadPath(path);
            row.setBlob(thumbnail(path));
            row.setStanzaId("0");
            rows.add(row);
        }
        // Captions are cleared only after every row has read its own, so the next visit starts
        // empty.
        clearCaptions();
        // The rows are written on the thread pool, with the application context since this
        // activity finishes at once.
        new KapchatMessageInsertion(getApplicationContext(), null, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rows);
        setResult(RESULT_OK);
        finish();
    }

    private byte[] thumbnail(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // decodeFile returns null for files that are not images or cannot be read; the one-byte
        // array keeps blob non-null.
        if (bitmap == null) {
            return new byte[]{0};
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // extractThumbnail center-crops to 500 by 500 px, and quality 20 keeps the stored blob
        // small.
        ThumbnailUtils.extractThumbnail(bitmap, 500, 500).compress(Bitmap.CompressFormat.JPEG, 20, stream);
        return stream.toByteArray();
    }

    private void clearCaptions() {
        SharedPreferences.Editor editor = getSharedPreferences("kapchatpreference", MODE_PRIVATE).edit();
        for (int i = 0; i < selectedFiles.size(); i++) {
            editor.remove("image" + i);
        }
        editor.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes, so the caller receives the default RESULT_CANCELED and no row is
        // stored.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
