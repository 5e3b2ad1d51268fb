/*
 * Image helpers for views and files. One downloads a URL into a cache file and builds a Drawable
 * from it, subsampling large files. Another loads an endpoint through Picasso over an OkHttp
 * client that carries the app's request interceptor and a disk cache, cropping the result to an
 * oval. A third shrinks a local image by repeated halving and writes it as a JPEG in the cache
 * dir, returning the new path, or the input path on failure.
 */
package com.tornetor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.tornetor.Application;
import com.tornetor.Logger;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DrawingUtils {

    public static final String TAG = "DrawingUtils";

    /**
     * Blocks on network and disk I/O, so it must not run on the main thread. An IOException from
     * opening or reading the URL propagates to the caller.
     */
    public static Drawable getDrawableFromUrl(String url, Context context) throws IOException {

        Bitmap bitmap = null;
        Drawable drawable = null;

            InputStream is = (InputStream) new URL(url).getContent();
            String filename = String.valueOf(System.currentTimeMillis());
            File newFile = new File(context.getCacheDir(), filename);

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(newFile);

                byte[] buffer = new byte[1024];
                int len1;

                while ((len1 = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len1);
                }
            } finally {
                // The nested finally closes the input stream even when closing the output stream
                // throws.
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } finally {
                    is.close();
                }
            }

            //TODO you could certainly get a bit more clever with this or use some logic in tandem with the obtained bitmap dimensions
            if (newFile.length() < 1024 * 512) {
                drawable = Drawable.createFromPath(newFile.getAbsolutePath());
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Files of 512 KiB (524288 bytes) or more decode at a quarter of each side, which
                // is 1/16 of the pixels: 2000x1600 becomes 500x400.
                options.inSampleSize = 4;

                bitmap = BitmapFactory.decodeFile(newFile.getAbsolutePath(), options);
                drawable = new BitmapDrawable(bitmap);
            }


        return drawable;
    }


    /**
     * Builds a new OkHttp client and Picasso instance on every call. The client runs the app
     * component's request interceptor on each image request.
     */
    public static void getWithPicasso(final Context context, String endpoint, ImageView v) {
        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(((Application) context.getApplicationContext()).getComponent().torneTorRequestInterceptor());
        File dir = new File(context.getApplicationContext().getExternalCacheDir(), "images");
        try {
            // 10*1024*1024 gives a 10 MiB disk cache in an images folder under the external cache
            // dir. If creating the cache throws, the stack trace is printed and loading goes on
            // without a cache.
            final Cache cache = new Cache(dir, 10*1024*1024);
            client.setCache(cache);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // oval(true) crops to an ellipse that fits the view, which is a circle for a square view;
        // fit() waits for the view's measured size and scales the image to it.
        Transformation transformation = new RoundedTransformationBuilder()
                .cornerRadiusDp(30)
                .oval(true)
                .build();
         final Picasso picasso = new Picasso.Builder(context)
                .downloader(new OkHttpDownloader(client))
                .build();

        picasso
                .load(endpoint)
                .fit()
                .transform(transformation)
                .into(v);
    }


    /**
     * Halves both sides until neither exceeds 500 px, then saves a JPEG at quality 85 in the cache
     * dir. A path that does not decode, or whose resized copy cannot be written, is returned
     * unchanged.
     */
    public static String getResizedImage(Context context, String imgLoc, String outFilePrefix) {
        Bitmap bmp;
        File resizedFile = null;
        try {
            bmp = BitmapFactory.decodeFile(imgLoc);
            if (bmp == null) {
                Logger.getInstance().log("Error opening bitmap for resizing: path = " + imgLoc);
                return imgLoc;
            }
            int width = bmp.getWidth();
            int height = bmp.getHeight();

            // Halves with integer division until both sides are 500 or less: 1800x1200 goes to
            // 900x600, then to 450x300.
            while (width > 500 || height > 500) {
                bmp = Bitmap.createScaledBitmap(bmp, width / 2, height / 2, true);
                width = bmp.getWidth();
                height = bmp.getHeight();
            }

            File savePath = context.getCacheDir();
            // The output name comes only from the prefix, so a second call with the same prefix
            // overwrites the earlier file.
            resizedFile = new File(savePath, outFilePrefix + "-resized.jpg");

            FileOutputStream out = new FileOutputStream(resizedFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            // Only an IOException, such as one from opening the output file, shows this toast. The
            // input path is returned so the caller can carry on with it.
            Toast.makeText(context, "Sorry there was a problem getting a picture, please try again",
                    Toast.LENGTH_SHORT).show();
            return imgLoc;
        }
        return resizedFile.getAbsolutePath();
    }

}
