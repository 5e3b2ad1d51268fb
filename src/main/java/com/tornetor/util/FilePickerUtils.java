/*
 * Uploads a content URI's bytes to a remote file store and returns the service's JSON reply, and
 * adds helpers for intent and MIME lookups. The upload builds the request URL from the URL setting
 * and a cleaned file name, streams the content with a MIME type from getType, and parses the reply
 * through ApiResponse.
 */
package com.tornetor.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.tornetor.Logger;
import com.tornetor.net.ApiResponse;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class FilePickerUtils {
    // The upload service; a setting, so it can point at another host.
    public static String URL = "https://www.filepicker.io/api/store/S3?key=YOUR_FILEPICKER_API_KEY&filename=";

    public static Uri mLastFileUri;
    public static final String TAG = "FilePickerUtils";
    public static final int GET_ATTACHMENT = 1888;

    public static final int GET_CAMERA_ATTACHMENT = 1889;

    /**
     * Returns null when the content cannot be opened or the request fails with an IOException. The
     * input stream is closed in every case.
     */
    public static JSONObject uploadToFilePicker(Uri path, Context context) {
        String filename = path.getLastPathSegment();
        // Keeps only ASCII letters, digits and dots, so the name needs no URL escaping: "my photo
        // (2).jpg" becomes "myphoto2.jpg".
        filename = filename.replaceAll("[^A-Za-z0-9.]", "");

        HttpPost httppost = new HttpPost(URL + filename);
        InputStream is = null;
        try {
            HttpParams httpParameters = new BasicHttpParams();
            httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            is = context.getContentResolver().openInputStream(path);
            String mime = getType(path, context);

            // A length of -1 marks the size as unknown, so the body is streamed without a
            // Content-Length.
            InputStreamEntity inputStreamEntity = new InputStreamEntity(new BufferedInputStream(is), -1);
            inputStreamEntity.setContentType(mime);
            httppost.setEntity(inputStreamEntity);
            HttpResponse response = httpClient.execute(httppost);
            ApiResponse apiResponse = new ApiResponse(response);
            Logger.getInstance().logI(TAG, apiResponse.getJson().toString());
            Logger.getInstance().logI(TAG, apiResponse.toString());
            return apiResponse.getJson();
        } catch (FileNotFoundException fe) {
            Logger.getInstance().logW(TAG, fe.toString());
            return null;
        } catch (IOException io) {
            Logger.getInstance().logW(TAG, io.toString());
            return null;
        } finally {
            IOUtils.closeQuietly(is);
        }
    }


    /**
     * True when at least one activity can handle a bare intent with this action under
     * MATCH_DEFAULT_ONLY.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }


    /**
     * Precondition: the URL contains a dot. The text from the last dot on gives the extension, so
     * "files/report.pdf" maps to application/pdf, and an unknown extension gives null.
     */
    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url.substring(url.lastIndexOf(".")));
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }


    /**
     * Prefers the content resolver's type and falls back to the extension in the URI text; returns
     * null when neither is known.
     */
    private static String getType(Uri path, Context context) {
        String type = null;
        type = context.getContentResolver().getType(path);
        if (type == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(path.toString());
            if (extension != null) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
        }
        return type;
    }

}
