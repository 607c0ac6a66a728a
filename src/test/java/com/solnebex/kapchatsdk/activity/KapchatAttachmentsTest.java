/*
 * Exercises the chat screen's attachment paths under Robolectric: camera capture with compression
 * and size checks, gallery picking through a folder view backed by a fake media store, queued
 * upload of a previewed photo to an S3 bucket whose objects live as files in a local directory,
 * and on-demand download of received photos. Each test begins with setUp, which resets shared SDK
 * state, sets up KapchatServers, an agent and a freshly signed-in customer, and opens the chat
 * screen. tearDown signs the customer out and closes the agent. Photos are generated JPEG files.
 * Outcomes are read from stored database rows, the screen's in-memory rows, the bound row views
 * and the intents the screen starts for result.
 */
package com.solnebex.kapchatsdk.activity;

import static com.solnebex.kapchatsdk.KapchatServers.await;
import static com.solnebex.kapchatsdk.KapchatTestSupport.context;
import static com.solnebex.kapchatsdk.KapchatTestSupport.idle;
import static com.solnebex.kapchatsdk.KapchatTestSupport.preferences;
import static com.solnebex.kapchatsdk.KapchatTestSupport.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.Grant;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.Permission;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnebex.kapchatsdk.KapchatMessageList;
import com.solnebex.kapchatsdk.KapchatServers;
import com.solnebex.kapchatsdk.KapchatTestSupport;
import com.solnebex.kapchatsdk.KapchatUploadService;
import com.solnebex.kapchatsdk.R;
import com.solnebex.kapchatsdk.customattachments.KapchatAttachmentFolderViewActivity;
import com.solnebex.kapchatsdk.service.Kapchatdownloadservice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Random;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KapchatAttachmentsTest {
    /**
     * Directory holding the objects of bucket chat-file-attachments, under the kapchat.servers
     * system property or /tmp/kapchat-servers when it is unset. Tests read uploaded objects from
     * it, place objects to be downloaded in it, and rename it to make an upload fail.
     */
    static final File BUCKET = new File(System.getProperty("kapchat.servers", "/tmp/kapchat-servers"), "s3proxy/data/chat-file-attachments");

    private KapchatServers.Agent agent;
    private String customer;
    private KapchatScreenActivity screen;

    /** The media store as the gallery picker queries it: images with their bucket, date and path. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static, so rows added by a test reach the provider instance Robolectric creates; each
         * row is {id, bucket name, date, path} and must follow the column order of the projection
         * the picker queries with.
         */
        static final ArrayList<String[]> images = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded; it has no state of its own to
            // prepare.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Columns take the caller's projection names while values are positional, and
            // MatrixCursor rejects a row whose length differs from the projection's.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] image : images) {
                // A null selection returns every image; otherwise only the exact bucket-equality
                // text matches, with single quotes doubled as SQL escapes them, so "Bob's" matches
                // "bucket_display_name = 'Bob''s'". Any other selection yields an empty cursor.
                if (selection == null || selection.equals("bucket_display_name = '" + image[1].replace("'", "''") + "'")) {
                    cursor.addRow(image);
                }
            }
            return cursor;
        }

        /**
         * The remaining abstract ContentProvider methods must exist; these tests only query, so
         * they return null or 0.
         */
        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Must run first: it clears the SDK singletons left by an earlier test and makes
        // AsyncTasks run inline, which idle() relies on.
        KapchatTestSupport.reset();
        KapchatServers.pointAtThisMachine();
        // Granting camera and storage up front keeps these tests on the attachment paths instead
        // of permission prompts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        agent = new KapchatServers.Agent();
        customer = KapchatServers.newCustomer();
        KapchatServers.signIn(customer);
        // setup() runs the activity through create, start and resume; idle() then drains the work
        // the screen posted to the main looper.
        screen = Robolectric.buildActivity(KapchatScreenActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        KapchatServers.signOut();
        // agent stays null if setUp failed before creating it.
        if (agent != null) {
            agent.close();
        }
    }

    /**
     * Creates parent directories, then writes a JPEG whose red channel grows with x and green with
     * y over a fixed blue of 0x40. It returns the same file so calls can be nested in media-store
     * rows.
     */
    static File photo(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // For width 2400, x = 1200 gives 1200 * 255 / 2400 = 127 as red.
                image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | 0x40);
            }
        }
        ImageIO.write(image, "jpg", file);
        return file;
    }

    private ArrayList<KapchatMessageList> rowsShown() {
        // The reflected list is the screen's live list, so conditions polled with await see later
        // changes.
        return KapchatTestSupport.shown(screen);
    }

    private View rowView(int position) {
        // Returns the item of a laid-out row; findViewHolderForAdapterPosition gives null for rows
        // not laid out, so callers scroll far rows into view first.
        return ((RecyclerView) screen.findViewById(R.id.chatListView)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The camera app: writes the photo where the capture intent asks and returns RESULT_OK. */
    private ShadowActivity.IntentForResult takePhoto(byte[] content) throws Exception {
        // Plays the camera app. It clicks the camera menu item, maps the capture Uri back to a
        // file under external storage, writes a 2400x1800 photo or the given bytes there, delivers
        // RESULT_OK, and returns what the screen starts next: the preview, or null when the file
        // is rejected.
        shadowOf(screen).clickMenuItem(R.id.kapchat_camera);
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("in.zaldevio.provider", output.getAuthority());
        // The Uri path "/external_files/A/b.jpg" maps to A/b.jpg under the storage root.
        File file = new File(Environment.getExternalStorageDirectory(), output.getPath().replace("/external_files/", ""));
        if (content == null) {
            photo(file, 2400, 1800);
        } else {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(content);
            }
        }
        // Data is null because the capture result is the file written at EXTRA_OUTPUT, not an
        // intent payload.
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null);
        idle();
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    @Test
    public void aCameraPhotoIsCompressedAndPreviewed() throws Exception {
        ShadowActivity.IntentForResult preview = takePhoto(null);
        assertEquals(KapchatAttachmentActivity.class.getName(), preview.intent.getComponent().getClassName());
        // The preview is expected under request code 13.
        assertEquals(13, preview.requestCode);
        File sent = new File(preview.intent.getStringExtra("uri"));
        assertEquals("Kaphatsend", sent.getParentFile().getName());
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(sent.getPath(), options);
        // 2400x1800 comes back as 1280x960: both sides scaled by the same 1280/2400, so the 4:3
        // aspect is kept.
        assertEquals(1280, options.outWidth);
        assertEquals(960, options.outHeight);
        assertEquals("agent@localhost", preview.intent.getStringExtra("tojid"));

        // Seed 1 makes the bytes repeatable; 5,000,000 bytes is refused with the 5MB toast, so the
        // screen's limit is no higher than that.
        byte[] large = new byte[5000000];
        new Random(1).nextBytes(large);
        assertEquals(null, takePhoto(large));
        assertEquals("File Size Should be less than 5MB", ShadowToast.getTextOfLatestToast());
        // An empty file cannot be decoded and is refused with its own toast, again starting no
        // preview.
        assertEquals(null, takePhoto(new byte[0]));
        assertEquals("Image not available try another !! ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGalleryPhotoIsPickedFromItsFolder() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        MediaStoreProvider.images.clear();
        // Two images share the Camera bucket and one sits in "Bob's", whose apostrophe exercises
        // the quote doubling in MediaStoreProvider.query.
        MediaStoreProvider.images.add(new String[]{"1", "Camera", "1000", photo(new File(root, "DCIM/Camera/a.jpg"), 300, 200).getPath()});
        MediaStoreProvider.images.add(new String[]{"2", "Camera", "2000", photo(new File(root, "DCIM/Camera/b.jpg"), 300, 200).getPath()});
        MediaStoreProvider.images.add(new String[]{"3", "Bob's", "3000", photo(new File(root, "Pictures/c.jpg"), 300, 200).getPath()});
        // Registering under MediaStore.AUTHORITY routes the picker's media-store queries to
        // MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);

        shadowOf(screen).clickMenuItem(R.id.kapchat_gallery);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // The gallery picker is expected under request code 15.
        assertEquals(15, pick.requestCode);
        KapchatAttachmentFolderViewActivity picker = Robolectric.buildActivity(KapchatAttachmentFolderViewActivity.class, pick.intent).setup().get();
        RecyclerView grid = picker.findViewById(R.id.attachmentListView);
        idle();
        // Three images in two buckets give two folder cells.
        assertEquals(2, grid.getAdapter().getItemCount());

        View bobs = null;
        // The cell order is not fixed here, so the laid-out cells are searched by name; bobs stays
        // null, and the click fails, if the cell is not laid out.
        for (int i = 0; i < grid.getChildCount(); i++) {
            android.widget.TextView name = grid.getChildAt(i).findViewById(R.id.foldername);
            if (name.getText().toString().equals("Bob's")) {
                bobs = name;
            }
        }
        bobs.performClick();
        idle();
        // Opening the folder reloads the grid with its single image.
        assertEquals(1, grid.getAdapter().getItemCount());
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cameraimg).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals(new File(root, "Pictures/c.jpg").getPath(), picked.getStringExtra("selectedImage"));

        // Hands the picker's result back to the screen as the framework would once the picker
        // finishes.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        idle();
        ShadowActivity.IntentForResult preview = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(KapchatAttachmentActivity.class.getName(), preview.intent.getComponent().getClassName());
        // The picked file is handed to the preview under a new name, expected to start with
        // kapchatsend_3_.
        assertTrue(new File(preview.intent.getStringExtra("uri")).getName().startsWith("kapchatsend_3_"));
    }

    /** Android's part of binding: the services the chat screen binds are created and hand out their binders. */
    private void bindable() {
        // Robolectric does not create bound services, so each one is built, and its onBind binder
        // is registered for the intent the screen binds with.
        KapchatUploadService upload = Robolectric.buildService(KapchatUploadService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(screen, KapchatUploadService.class), new ComponentName(context(), KapchatUploadService.class), upload.onBind(null));
        Kapchatdownloadservice download = Robolectric.buildService(Kapchatdownloadservice.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(screen, Kapchatdownloadservice.class), new ComponentName(context(), Kapchatdownloadservice.class), download.onBind(null));
    }

    private static File[] objects() {
        // listFiles returns null when the directory is absent, for example while it is renamed,
        // and that case yields an empty array.
        File[] files = BUCKET.listFiles((dir, name) -> name.startsWith("kapchatattach_1_"));
        return files == null ? new File[0] : files;
    }

    @Test
    public void thePreviewQueuesThePhotoWhichIsUploadedAndSentAsALink() throws Exception {
        bindable();
        // Placed where a camera capture is written, so the later view intent can be checked
        // against this path.
        File file = photo(new File(Environment.getExternalStorageDirectory(), "Kaphatsend/kapchatsend_3_1.jpg"), 640, 480);
        Intent previewIntent = new Intent(context(), KapchatAttachmentActivity.class).putExtra("uri", file.getPath())
                .putExtra("tojid", "agent@localhost").putExtra("from", "camera").putExtra("type", "chat");
        // As after a photo was taken: the chat screen opens the preview.
        screen.startActivityForResult(previewIntent, 13);
        previewIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        KapchatAttachmentActivity preview = Robolectric.buildActivity(KapchatAttachmentActivity.class, previewIntent).setup().get();
        idle();
        // The pager gives each caption field its position as id.
        EditText caption = ((RecyclerView) preview.findViewById(R.id.attachmentpager)).getChildAt(0).findViewById(0);
        // 250 x characters come back as 200 in preference image0, so captions are cut at 200.
        caption.setText(new String(new char[250]).replace('\0', 'x'));
        assertEquals(200, preferences().getString("image0", "").length());
        caption.setText("my photo");
        assertEquals("my photo", preferences().getString("image0", ""));

        // Counting first keeps the later +1 check independent of objects left by earlier runs.
        int before = objects().length;
        File renamed = new File(BUCKET.getPath() + "-down");
        // Asserting the rename stops the test if the bucket could not be taken away, which would
        // let the upload succeed.
        assertTrue(BUCKET.renameTo(renamed));
        try {
            preview.findViewById(R.id.sendattachment).performClick();
            idle();
            assertTrue(preview.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
            // The row is stored with status 5 before any upload runs; stored() lists oldest first.
            assertEquals("2/5/my photo", stored().get(0));

            // The chat screen gets the result and binds the upload service; S3 refuses the upload.
            shadowOf(screen).receiveResult(previewIntent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
            // Polls until the refused upload has moved the row to status 7, within a limit of 20.
            await(() -> stored().get(0).equals("2/7/my photo"), 20);
        } finally {
            // Restoring the bucket in finally keeps it in place for later checks and tests even
            // when an assertion fails.
            assertTrue(renamed.renameTo(BUCKET));
        }
        // The screen's own list catches up separately from the database, and status 7 is the state
        // that shows the retry control.
        await(() -> rowsShown().size() == 1 && "7".equals(rowsShown().get(0).getMessageStatus()), 10);
        assertEquals(View.VISIBLE, rowView(0).findViewById(R.id.retry).getVisibility());

        rowView(0).findViewById(R.id.retry).performClick();
        // The retry uploads again and sends a message whose supportChatMessage carries mime,
        // caption label and the object URL.
        JsonObject body = JsonParser.parseString(agent.next().getBody()).getAsJsonObject().getAsJsonObject("supportChatMessage");
        assertEquals("image/jpeg", body.get("mime").getAsString());
        assertEquals("my photo", body.get("label").getAsString());
        String url = body.get("url").getAsString();
        assertTrue(url.startsWith("https://chat-file-attachments.s3.amazonaws.com/kapchatattach_1_"));
        assertEquals(before + 1, objects().length);
        // The object name is the URL's last segment, and its size equals the local file's, so the
        // photo is uploaded without recompression.
        assertTrue(new File(BUCKET, url.substring(url.lastIndexOf('/') + 1)).length() == file.length());
        AccessControlList acl = new AmazonS3Client(new BasicAWSCredentials("demo-access", "demo-secret"))
                .getObjectAcl("chat-file-attachments", url.substring(url.lastIndexOf('/') + 1));
        // The object must grant public read to all users, as read back through the AWS SDK.
        assertTrue(acl.getGrantsAsList().contains(new Grant(GroupGrantee.AllUsers, Permission.Read)));
        // After a successful retry the row reaches status 1 and its mime URL becomes the uploaded
        // object's URL.
        await(() -> "1".equals(rowsShown().get(0).getMessageStatus()) && url.equals(rowsShown().get(0).getMimeurl()), 10);
        assertEquals("2/1/my photo", stored().get(0));
        agent.send(customer, KapchatServers.supportBody("got it", System.currentTimeMillis()));
        assertFalse(agent.echoed());

        // The sent photo opens from where it was taken.
        rowView(0).findViewById(R.id.sendingimage).performClick();
        ShadowActivity.IntentForResult view = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, view.intent.getAction());
        // The view intent uses the original capture file, exposed through the provider's
        // external_files path.
        assertEquals("content://in.zaldevio.provider/external_files/Kaphatsend/kapchatsend_3_1.jpg", view.intent.getData().toString());
    }

    @Test
    public void aReceivedPhotoIsDownloadedOnRequestAndOpens() throws Exception {
        bindable();
        photo(new File(BUCKET, "received-" + customer + ".jpg"), 800, 600);
        // A template: %s is the object name and %d the sent date.
        String body = "{\"key\":\"kapchat\",\"supportChatMessage\":{\"fromJid\":\"agent\",\"message\":\"photo\",\"label\":\"the photo\","
                + "\"mime\":\"image/jpeg\",\"url\":\"https://chat-file-attachments.s3.amazonaws.com/%s\",\"sentDate\":%d},\"type\":\"SUPPORT\"}";
        // The missing object's message is one second older, so it sorts first and sits at position
        // 0.
        agent.send(customer, String.format(body, "missing-" + customer + ".jpg", System.currentTimeMillis() - 1000));
        agent.send(customer, String.format(body, "received-" + customer + ".jpg", System.currentTimeMillis()));
        await(() -> rowsShown().size() == 2, 20);
        // A received photo is stored as type 1 with status 9 until its download is requested.
        assertEquals("1/9/the photo", stored().get(1));
        assertEquals(View.VISIBLE, rowView(1).findViewById(R.id.download).getVisibility());

        rowView(0).findViewById(R.id.download).performClick();
        // A download of an absent object leaves the row at status 9 in both the screen's list and
        // the database.
        await(() -> "9".equals(rowsShown().get(0).getMessageStatus()) && stored().get(0).equals("1/9/the photo"), 20);

        rowView(1).findViewById(R.id.download).performClick();
        await(() -> "1".equals(rowsShown().get(1).getMessageStatus()), 20);
        KapchatMessageList downloaded = rowsShown().get(1);
        // The download path is relative to the storage root and begins with a separator, so it is
        // appended directly.
        File file = new File(Environment.getExternalStorageDirectory() + downloaded.getDownloadPath());
        assertEquals("KapchatImages", file.getParentFile().getName());
        assertEquals(new File(BUCKET, "received-" + customer + ".jpg").length(), file.length());
        assertTrue(downloaded.getBlob().length > 100);
        assertEquals("1/1/the photo", stored().get(1));

        // Lets the adapter rebind the downloaded row before its image is clicked.
        idle();
        rowView(1).findViewById(R.id.sendingimage).performClick();
        ShadowActivity.IntentForResult view = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, view.intent.getAction());
        assertEquals("content://in.zaldevio.provider/external_files" + downloaded.getDownloadPath(), view.intent.getData().toString());

        // A photo whose type has no known file extension is kept as downloaded too.
        photo(new File(BUCKET, "received-" + customer + ".pjpeg"), 80, 60);
        agent.send(customer, String.format(body.replace("image/jpeg", "image/pjpeg"), "received-" + customer + ".pjpeg", System.currentTimeMillis()));
        await(() -> rowsShown().size() == 3, 20);
        ((RecyclerView) screen.findViewById(R.id.chatListView)).scrollToPosition(2);
        idle();
        rowView(2).findViewById(R.id.download).performClick();
        await(() -> "1".equals(rowsShown().get(2).getMessageStatus()), 20);
        // A completed download is marked "Yes" even though image/pjpeg maps to no known extension.
        assertEquals("Yes", rowsShown().get(2).getDownload());
        assertTrue(new File(Environment.getExternalStorageDirectory() + rowsShown().get(2).getDownloadPath()).isFile());
    }
}
