/*
 * A bound Android service that downloads one pending attachment of a chosen conversation to
 * external storage and then records the result. A client binds, gets the service through
 * DownloadGroupbinder, and calls downloadata with a conversation id. That starts an asynchronous
 * read of stored messages, which calls back getMessageList with this service as listener.
 * getMessageList keeps the messages with status "11" for that conversation, and downloadimage
 * starts a ClicktoDownload task for the last one. The task streams the file; on success it saves a
 * status "1" record with a thumbnail blob through Kapchatdownloadupdate, and on failure a status
 * "9" record through KapchatUpdateConversationId.
 */
package com.solnebex.kapchatsdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.solnebex.kapchatsdk.KapchatMessageList;
import com.solnebex.kapchatsdk.animation.TransparentProgressDialog;
import com.solnebex.kapchatsdk.helper.KapchatReadAllMesages;
import com.solnebex.kapchatsdk.helper.KapchatUpdateConversationId;
import com.solnebex.kapchatsdk.helper.Kapchatdownloadfile;
import com.solnebex.kapchatsdk.helper.Kapchatdownloadupdate;
import com.solnebex.kapchatsdk.interfaces.IUpdatenotify;
import com.solnebex.kapchatsdk.interfaces.IkapchatMessages;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

public class Kapchatdownloadservice extends Service implements IkapchatMessages,IUpdatenotify
{
    /**
     * Returned by onBind; its getService hands the bound client this instance so the client can
     * call downloadata directly.
     */
    private final IBinder mbinder = new DownloadGroupbinder();
    /**
     * Filled by getMessageList and read by downloadimage, which only looks at its last element.
     */
    ArrayList<KapchatMessageList>downloadlist = new ArrayList<>();
    /**
     * Set to this in onCreate and passed to the message reader, so finished reads arrive at
     * getMessageList.
     */
    IkapchatMessages ikapchatMessages = null;
    /**
     * Filter used by getMessageList; it must be set before the read starts, which downloadata
     * does.
     */
    public String conversationid;
    IUpdatenotify notify;

    /**
     * Returns null when no MIME type is known for the extension, for example
     * "/KapchatImages/kapchatimage_c7_1.jpg" yields extension "jpg" and type "image/jpeg".
     */
    public static String getMimeType(String url)
    {
        String type = null;
        Log.d("mimetype","url "+url);
        url=url.replace(" ","%20");
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null)
        {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mbinder;
    }

    public void onCreate()
    {
        super.onCreate();
        ikapchatMessages=this;
    }

    /**
     * Loads the stored messages and downloads the latest pending attachment of the given conversation.
     *
     * @param conversationid the conversation whose attachment is downloaded
     */
    public void downloadata(String conversationid) {
        notify=this;
        this.conversationid=conversationid;
        // The read runs on the shared thread pool, so the result comes back later through
        // getMessageList, not from this call.
        new KapchatReadAllMesages(getApplicationContext(), ikapchatMessages, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    public void update(Boolean status)
    {
        // The broadcast carries no extras and the status argument is ignored, so receivers only
        // learn that something changed.
        sendBroadcast(new Intent("com.solnebex.kapchatupdate"));
    }

    public class DownloadGroupbinder extends Binder
    {
        public Kapchatdownloadservice getService() {
            return Kapchatdownloadservice.this;
        }
    }

    private boolean downloadImagesToSdCard(String downloadUrl, String fileName, String extension) throws IOException
    {
        boolean isdownloaded=false;
        // Everything after this path segment is URL-encoded so names with spaces form a valid URL,
        // for example "a b.png" becomes "a+b.png"; a slash in that part becomes "%2F".
        if(downloadUrl.contains("/ios-files-kapture/")) {
            String[] arr = downloadUrl.split("/ios-files-kapture/");
            // When the segment ends the URL, split drops the trailing empty string, leaving one
            // element and the URL unchanged.
            if(arr.length>1) {
                String rightpart=arr[1];
                rightpart=URLEncoder.encode(rightpart);
                downloadUrl=arr[0]+"/ios-files-kapture/"+rightpart;
            }
        }

        URL url = new URL(downloadUrl);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.connect();
        InputStream inputStream = null;
        OutputStream output = null;
        try {
            // The length is only used for the progress log; a length of 0 makes that division
            // throw, which the catch turns into a false result, while -1 for an unknown length
            // only logs negative percentages.
            int totalSize = urlConnection.getContentLength();
            // The bytes come from url.openStream(), a separate connection from urlConnection,
            // which here supplies only the length.
            inputStream = new BufferedInputStream(url.openStream(), 8192);
            File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "/KapchatImages");
            Log.d("message","folder absolutepath "+folder.getAbsolutePath());
            if (!folder.exists())
            {
                // mkdir creates only the last directory level and its result is not checked; a
                // failure surfaces when the output stream cannot be opened.
                folder.mkdir();//If there is no folder it will be created.
                getApplicationContext().getDir("KapchatImages", Context.MODE_PRIVATE).mkdir();
            }

            // This path must match the one rebuilt in onPostExecute, so any change to the folder
            // or the "kapchatimage_" prefix has to be made in both places.
            output = new FileOutputStream(Environment.getExternalStorageDirectory().getPath()+"/KapchatImages/kapchatimage_" +fileName +"."+extension);
            byte data[] = new byte[1024];
            long total = 0;
            int count = 0;
            while ((count = inputStream.read(data)) != -1)
            {
                total += count;
                Log.d("message","downloaded "+(int)((total * 100)/totalSize));
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            inputStream.close();
            // True is set only after the whole stream is copied; any exception inside the try
            // leaves false, and an IOException thrown while closing in finally propagates to the
            // caller.
            isdownloaded = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        } finally {
            if (output != null)
                output.close();
            if (inputStream != null)
                inputStream.close();
            urlConnection.disconnect();
        }
        return isdownloaded;
    }

    public void downloadimage()
    {
        // Only the last entry is handled, and an entry whose MIME value is "0" starts no download.
        if(downloadlist.size()!=0 && !downloadlist.get(downloadlist.size()-1).getMime().equalsIgnoreCase("0"))
        {
            Kapchatdownloadfile downloadfile = new Kapchatdownloadfile();
            // File names are the conversation id, an underscore and the current milliseconds, e.g.
            // "c7_1234567", so repeated downloads do not overwrite each other.
            String timestamp = "" + Calendar.getInstance().getTimeInMillis();
            downloadfile.setFilename(downloadlist.get(downloadlist.size()-1).getConversationId() +"_"+ timestamp);
            downloadfile.setUrl(downloadlist.get(downloadlist.size()-1).getMimeurl());
            // Takes the subtype as the file extension, e.g. "image/png" gives "png"; a MIME value
            // without "/" throws here on the calling thread.
            downloadfile.setExtension(downloadlist.get(downloadlist.size()-1).getMime().split("/")[1]);
            downloadfile.setConversationid(downloadlist.get(downloadlist.size()-1).getConversationId());
            downloadfile.setMimeurl(downloadlist.get(downloadlist.size()-1).getMimeurl());
            // Preset to true because doInBackground returns this same object unchanged when the
            // download succeeds.
            downloadfile.setSucces(true);
            new ClicktoDownload(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,downloadfile);
        }
    }

    @Override
    public void getMessageList(ArrayList<KapchatMessageList> messageList)
    {

        ArrayList<KapchatMessageList> messagelist = new ArrayList<>();
        // An empty list leaves downloadlist as it was and starts nothing.
        if(messageList.size()!=0)
        {
            downloadlist.clear();

            // The two passes keep input order, so the last element of downloadlist is the last
            // matching message in the list that was read; a null conversationid matches nothing.
            for (int i = 0; i < messageList.size(); i++) {
                if (messageList.get(i).getMessageStatus().equalsIgnoreCase("11")) {
                    messagelist.add(messageList.get(i));
                }
            }

            for (int i = 0; i < messagelist.size(); i++) {
                if (messagelist.get(i).getConversationId().equalsIgnoreCase(conversationid)) {
                    downloadlist.add(messagelist.get(i));
                }
            }
            downloadimage();
        }

    }

    /**
     * This and the following empty callbacks are required by IkapchatMessages; this service only
     * acts on getMessageList.
     */
    @Override
    public void clearMessages(Boolean status) {

    }

    @Override
    public void clearMultiple(Boolean status, ArrayList<String> messages) {

    }

    @Override
    public void getPaginationList(ArrayList<KapchatMessageList> pagination) {

    }

    @Override
    public void updateMessageList(Boolean status, ArrayList<KapchatMessageList> message) {

    }

    @Override
    public void readMessageList(int pageno) {

    }


    /**
     * Downloads on a worker thread and records the outcome on the UI thread in onPostExecute.
     */
    public class ClicktoDownload extends AsyncTask<Kapchatdownloadfile, String, Kapchatdownloadfile>
    {
        Context context;
        TransparentProgressDialog dialog;
        public ClicktoDownload(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new TransparentProgressDialog(context);
        }

        @Override
        protected Kapchatdownloadfile doInBackground(Kapchatdownloadfile... downloadfiles)
        {
            Boolean issuccess = false;
            Log.d("message","download url "+downloadfiles[0].url+" file name "+downloadfiles[0].filename+" extension "+downloadfiles[0].extension);

            try
            {
               issuccess = downloadImagesToSdCard(downloadfiles[0].url, downloadfiles[0].filename, downloadfiles[0].extension);
                // A false result and a thrown exception both produce a copy with succes false that
                // keeps mimeurl, so the failure branch can still identify the message.
                if (!issuccess)
               {
                   Kapchatdownloadfile downloadobject = new Kapchatdownloadfile();
                   downloadobject.setConversationid(downloadfiles[0].conversationid);
                   downloadobject.setExtension(downloadfiles[0].extension);
                   downloadobject.setFilename(downloadfiles[0].filename);
                   downloadobject.setUrl(downloadfiles[0].url);
                   downloadobject.setMimeurl(downloadfiles[0].mimeurl);
                   downloadobject.setSucces(false);
                   Log.d("attachment","exception on download file");
                   return downloadobject;
               }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Kapchatdownloadfile downloadobject = new Kapchatdownloadfile();
                downloadobject.setConversationid(downloadfiles[0].conversationid);
                downloadobject.setExtension(downloadfiles[0].extension);
                downloadobject.setFilename(downloadfiles[0].filename);
                downloadobject.setUrl(downloadfiles[0].url);
                downloadobject.setMimeurl(downloadfiles[0].mimeurl);
                downloadobject.setSucces(false);
                Log.d("attachment","exception on download file");
                return downloadobject;
            }
            // Success returns the input object, whose succes flag was already set to true.
            return downloadfiles[0];
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            super.onProgressUpdate(values);
            Log.d("notify","progress download value "+values);
        }

        @Override
        protected void onPostExecute(Kapchatdownloadfile downloadfile)
        {
            super.onPostExecute(downloadfile);
            Log.d("download","image is downloaded successfully");
            if(dialog.isShowing())
            {
                dialog.dismiss();
            }
            if (downloadfile != null && downloadfile.succes)
            {

                ArrayList<KapchatMessageList> list = new ArrayList<>();
                KapchatMessageList messageList = new KapchatMessageList();
                messageList.setConversationId(downloadfile.getConversationid());
                messageList.setDownload("Yes");
                // Stored relative to the external storage root, matching the file written by
                // downloadImagesToSdCard.
                messageList.setDownloadPath("/KapchatImages/kapchatimage_" + downloadfile.getFilename() + "." + downloadfile.getExtension());
                File attachmentfile = new File(Environment.getExternalStorageDirectory() + "/KapchatImages/kapchatimage_" + downloadfile.getFilename() + "." + downloadfile.getExtension());
                try {
                    // String.valueOf turns a null MIME type into "null", so the split still works
                    // and the non-image branch is taken.
                    String mimetype = String.valueOf(getMimeType("/KapchatImages/kapchatimage_" + downloadfile.getFilename() + "." + downloadfile.getExtension())).split("/")[0];
                    if (mimetype.equalsIgnoreCase("image") && attachmentfile.exists()) {

                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decoding at one eighth of width and height keeps memory low, e.g.
                        // 4000x3000 decodes to 500x375 before extractThumbnail scales and crops it
                        // to 500x500, then JPEG quality 20 shrinks the blob.
                        options.inSampleSize = 8;
                        Bitmap bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(attachmentfile.getPath(), options), 500, 500);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 20, stream);
                        byte[] byteArray = stream.toByteArray();
                        messageList.setBlob(byteArray);
                    } else {
                        // Non-image files and missing files get a one-byte placeholder blob.
                        messageList.setBlob(new byte[]{0});
                    }
                } catch (OutOfMemoryError o) {
                    messageList.setDownload("0");
                    messageList.setDownloadPath("0");
                    o.printStackTrace();
                } catch (Exception e) {
                    messageList.setDownload("0");
                    messageList.setDownloadPath("0");
                    e.printStackTrace();
                }
                // The status becomes "1" even when thumbnail creation failed, with the download
                // fields already set to "0" in that case.
                messageList.setMessageStatus("1");
                messageList.setMimeurl(downloadfile.getUrl());
                list.add(messageList);
                new Kapchatdownloadupdate(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, list);

            }
            else
            {

                ArrayList<KapchatMessageList> list = new ArrayList<>();
                KapchatMessageList messageList = new KapchatMessageList();
                messageList.setConversationId(downloadfile.getConversationid());
                // A failed download is saved with status "9", keyed by conversation id and
                // mimeurl, and no listener is passed.
                messageList.setMessageStatus("9");
                messageList.setMimeurl(downloadfile.getMimeurl());
                list.add(messageList);
                new KapchatUpdateConversationId(context,null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,list);

            }
        }
    }
}
