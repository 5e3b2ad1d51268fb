/*
 * Downloads an attachment when a view is clicked and hands it to another app for viewing. Each
 * click starts a thread that shows a loading dialog on the UI thread and fetches url with the
 * supplied OkHttp client. It streams the body into storageDir under attachment plus filename with
 * whitespace removed, then fires an ACTION_VIEW intent carrying a FileProvider uri and the given
 * type. The dialog is cleared on every exit path, and errors are logged rather than shown.
 * getOkHttpClient builds a client carrying the application's request interceptor, and
 * isWithinDirectory keeps the written file inside storageDir.
 */
package com.tornetor.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.R;
import com.tornetor.ui.NavActivity;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;

public class OnClickDownloader implements View.OnClickListener {
    private static final String TAG = "OnClickDownloader";

    /**
     * All fields are fixed at construction, so one listener always downloads the same url to the
     * same destination name.
     */
    private NavActivity activity;
    private OkHttpClient client;
    private File storageDir;
    private String url;
    private String filename;
    private String type;

    public OnClickDownloader(NavActivity activity, String url, String filename, String type, OkHttpClient client, File storageDirectory) {
        this.activity = activity;
        this.url = url;
        this.filename = filename;
        this.type = type;
        this.client = client;
        this.storageDir = storageDirectory;
    }

    /**
     * The context's application must be com.tornetor.Application; the added interceptor runs on
     * every request made through this client.
     */
    public static OkHttpClient getOkHttpClient(Context context) {
        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(((Application) context.getApplicationContext())
                .getComponent().torneTorRequestInterceptor());
        return client;
    }

    private static boolean isWithinDirectory(File dir, File file) throws IOException {
        // Compares canonical paths, which resolve .. segments and symbolic links before the prefix
        // test. A null dir falls back to the canonical form of an empty path, the process working
        // directory.
        String base = (dir == null ? new File("") : dir).getCanonicalPath();
        // The trailing separator stops a sibling such as /data/cache2/x from passing as inside
        // /data/cache.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    @Override
    public void onClick(View v) {
        // A new thread per click, since execute below blocks until the response arrives and must
        // stay off the UI thread; dialog calls are posted back with runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.showLoading(activity.getString(R.string.attachment_loading));
                        }
                    });
                    // Example: a filename of my report.pdf becomes attachmentmyreport.pdf.
                    String clearFileName = filename.replaceAll("\\s", "");
                    String downloadedFileName = "attachment" + clearFileName ;

                    //fetch file from server
                    Request request = new Request.Builder().url(url).build();
                    Response response = client.newCall(request).execute();
                    if (!response.isSuccessful()) {
                        // The body is never read on this path, so it is closed before throwing to
                        // release the connection.
                        response.body().close();
                        throw new IOException("Unexpected response code: " + response.code());
                    }
                    inputStream = response.body().byteStream();

                    //save to specified directory
                    File destFile = new File(storageDir, downloadedFileName);
                    // Example: a filename of /../../x gives attachment/../../x, whose canonical
                    // path lies above storageDir, so the download is refused before anything is
                    // written.
                    if (!isWithinDirectory(storageDir, destFile)) {
                        throw new IOException("Invalid attachment file name: " + filename);
                    }
                    if (!destFile.exists()) {
                        destFile.createNewFile();
                    }
                    // Opening the stream truncates any earlier file with the same name, so a
                    // repeat download replaces it.
                    fileOutputStream = new FileOutputStream(destFile);
                    final int READ_LIMIT = 1024;
                    byte[] buffer = new byte[READ_LIMIT];
                    int len = 0;
                    // read returns -1 at end of stream; each chunk of up to 1024 bytes is written
                    // as soon as it is read.
                    while ((len = inputStream.read(buffer)) > 0){
                        fileOutputStream.write(buffer, 0, len);
                    }

                    //open file
                    Uri fileUri = FileProvider.getUriForFile(activity, "com.tornetor.fileprovider", destFile);
                    Intent intent = new Intent();
                    intent.setDataAndType(fileUri, type);
                    intent.setAction(Intent.ACTION_VIEW);
                    // Lets the receiving app read the content uri without any storage permission
                    // of its own.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        // When no installed app handles type, the exception is logged and the
                        // downloaded file stays in storageDir.
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Logger.getInstance().logE(TAG, e.toString());
                    }
                } catch (MalformedURLException e) {
                    Logger.getInstance().logE(TAG, e.toString());
                } catch (FileNotFoundException e) {
                    Logger.getInstance().logE(TAG, e.toString());
                } catch (ProtocolException e) {
                    Logger.getInstance().logE(TAG, e.toString());
                } catch (IOException e) {
                    Logger.getInstance().logE(TAG, e.toString());
                } finally {
                    // The finally block runs on every exit, including runtime exceptions, so the
                    // loading dialog shown at the start of run is always dismissed.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.clearDialog();
                        }
                    });
                    IOUtils.closeQuietly(fileOutputStream);
                    IOUtils.closeQuietly(inputStream);
                }
            }
        }.start();
    }
}
