/*
 * Wraps one image uri and lets callers chain steps that re-encode it into the application's cache
 * directory as JPEG. cacheLocally decodes the current uri and writes <name>.jpg, while resize
 * decodes the current uri and writes <name>-resized.jpg; shrinkForThumbnail calls resize with 500
 * by 500. Each step that succeeds replaces uri with the new file's uri, so a later step reads the
 * earlier step's output. Every step returns this, and a null bitmap or an IOException is logged
 * and leaves uri as it was. getMimeType, getPath and getUri report whatever uri holds at the time
 * of the call.
 */
package com.tornetor.util;

import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.tornetor.Application;
import com.tornetor.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocalImageHandler {
    public static final String TAG = "LocalImageHandler";

    Application application;
    Uri uri;
    /**
     * Derived once from the uri passed in and never updated by later steps, so both output files
     * share this base name.
     */
    String fileName;

    public LocalImageHandler(Application app, Uri imageUri) {
        uri = imageUri;
        application = app;

        // Example: a last segment of holiday.v2.png becomes holiday.v2, because only the text from
        // the last dot on is removed; a segment with no dot is kept whole.
        fileName = uri.getLastPathSegment();
        fileName = stripExtension(fileName);
    }

    /**
     * Copies the image into the app's cache directory to guarantee access from any doc uri
     */
    public LocalImageHandler cacheLocally() {
        FileOutputStream fos = null;
        try {
            // Decodes the full image into memory from the current uri through the content
            // resolver.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(application.getContentResolver(), uri);
            if (bitmap == null) {
                Logger.getInstance().logE(TAG, "Failed to cache local file, bitmap was null.");
                return this;
            }
            File outputDir = application.getCacheDir();
            // The name depends only on fileName, so a later call for the same name overwrites the
            // earlier copy.
            File newFile = new File(outputDir, fileName + ".jpg");
            fos = new FileOutputStream(newFile);
            // Encodes as JPEG at quality 85 whatever the source format, which matches the .jpg
            // name that getMimeType later reads.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            fos.flush();

            // Set only after the write and flush succeed; an exception before this point leaves
            // the previous uri in place.
            uri = Uri.fromFile(newFile);
        } catch (FileNotFoundException e) {
            Logger.getInstance().logE(TAG, "Failed to cache local file: " + e.getMessage());
        } catch (IOException e) {
            Logger.getInstance().logE(TAG, "Failed to cache local file: " + e.getMessage());
        } finally {
            IOUtils.closeQuietly(fos);
        }

        return this;
    }

    /**
     * Shrinks the image by halving until neither side is larger than 500px, with aspect ratio intact
     */
    public LocalImageHandler shrinkForThumbnail() {
        int maxSize = 500;
        return resize(maxSize, maxSize);
    }

    /**
     * Halves the image until it fits within the specified dimensions.
     * @param width maximum width
     * @param height maximum height
     */
    public LocalImageHandler resize(int width, int height) {
        FileOutputStream fos = null;
        try {
            Bitmap bmpOriginal = MediaStore.Images.Media.getBitmap(application.getContentResolver(), uri);
            if (bmpOriginal == null) {
                Logger.getInstance().logE(TAG, "Failed to resize image, bitmap was null");
                return this;
            }

            int bitmapWidth = bmpOriginal.getWidth();
            int bitmapHeight = bmpOriginal.getHeight();

            // Both sides are halved together with integer division until each fits. Example:
            // 1600x1200 into 500x500 goes to 800x600, then 400x300, and stops; odd sizes round
            // down, so 1001x750 becomes 500x375 after one pass.
            while (bitmapWidth > width || bitmapHeight > height) {
                bitmapWidth = bitmapWidth/2;
                bitmapHeight = bitmapHeight/2;
                // Each pass scales the previous pass's bitmap without filtering, so the image is
                // resampled once per halving rather than once in total.
                bmpOriginal = Bitmap.createScaledBitmap(bmpOriginal, bitmapWidth, bitmapHeight, false);
            }

            File outputDir = application.getCacheDir();
            // The -resized suffix keeps this output apart from cacheLocally's <name>.jpg in the
            // same directory.
            File newFile = new File(outputDir, fileName + "-resized.jpg");
            fos = new FileOutputStream(newFile);
            bmpOriginal.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            fos.flush();

            uri = Uri.fromFile(newFile);
        } catch (FileNotFoundException e) {
            Logger.getInstance().logE(TAG, "Failed to resize image: " + e.getMessage());
        } catch (IOException e) {
            Logger.getInstance().logE(TAG, "Failed to resize image: " + e.getMessage());
        } finally {

            IOUtils.closeQuietly(fos);
        }

        return this;
    }

    public String getMimeType() {
        // Content uris take their type from the resolver; other uris, such as the file uris
        // written above, are typed by the extension of the last path segment.
        if (uri.toString().startsWith("content:")) {
            return application.getContentResolver().getType(uri);
        } else {
            String uriString = uri.toString();
            String dotSuffix = null;

            int lastSlash = uriString.lastIndexOf("/");
            int lastDot = uriString.lastIndexOf(".");
            // Only a dot after the last slash counts as an extension, so a dotted directory such
            // as cache.d/photo yields an empty suffix rather than .d/photo.
            dotSuffix = lastDot > lastSlash ? uriString.substring(lastDot) : "";

            String extension = MimeTypeMap.getFileExtensionFromUrl(dotSuffix);
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
    }

    private String stripExtension(String str) {
        if (str.contains(".")) {
            str = str.substring(0, str.lastIndexOf("."));
        }

        return str;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return uri.getPath();
    }

    public Uri getUri() {
        return uri;
    }
}
