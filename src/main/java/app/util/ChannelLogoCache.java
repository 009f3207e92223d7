/*
 * Keeps channel logos as PNG files in a private app directory and fills gaps by downloading them.
 * A lookup builds the file name from the channel id and tries the disk copy through loadBitmap. On
 * a miss it shows or returns the bundled placeholder, while downloadIcon queues a network request
 * whose response saveBitmap writes back, so the next lookup for that channel finds it on disk. Day
 * and night mode use separate local directories and remote folders, chosen once in the
 * constructor. A null context leaves cacheDir null, and both lookups then fall back to the
 * placeholder.
 */
package app.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.se.R;

import app.guide.ui.CacheManager;
import config.AppConfig;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.DefaultRetryPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ChannelLogoCache {
    /**
     * Null only when the constructor got a null context; the two lookups and clearCache test it
     * before touching the disk.
     */
    private File cacheDir;
    private Context context;
    /**
     * Selects both the local directory and the remote folder, and is fixed for the lifetime of the
     * instance.
     */
    private boolean nightMode;

    public ChannelLogoCache(Context context, boolean nightMode) {
        if (context == null) {
            cacheDir = null;
            return;
        }
        this.nightMode = nightMode;
        this.context = context;

        // getDir creates the directory if it does not exist, so with a context cacheDir always
        // points at an existing private folder.
        ContextWrapper cw = new ContextWrapper(this.context);
        if(nightMode){
            cacheDir = cw.getDir("loghiCanaliNightModeDir", Context.MODE_PRIVATE);
        }else {
            cacheDir = cw.getDir("loghiCanaliDir", Context.MODE_PRIVATE);
        }
    }

    /**
     * Returns null when the file is absent, when reading fails, or when BitmapFactory cannot
     * decode the bytes, so callers treat null as a cache miss.
     */
    private Bitmap loadBitmap(String fileName) {
        try {
            if (AppConfig.PROFILE) {
                System.nanoTime();
            }
            File file = new File(cacheDir, fileName);
            FileInputStream fis = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
            return bitmap;
        } catch (FileNotFoundException e) {
            if (AppConfig.PROFILE) {
                Log.d("File not locally stored", fileName);
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes the bitmap as PNG; PNG is lossless, so the quality value of 100 has no effect.
     * Failures are swallowed and printed only in profile builds. The return value is the directory
     * path, returned whether or not the write succeeded.
     */
    private String saveBitmap(Bitmap bitmap, String fileName) {
        File mypath=new File(cacheDir, fileName);

        try (FileOutputStream fos = new FileOutputStream(mypath)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        catch (Exception e) {
            if (AppConfig.PROFILE) {
                e.printStackTrace();
            }
        }
        return cacheDir.getAbsolutePath();
    }

    /**
     * Only shrinks: a bitmap at or below desiredHeight is wrapped unchanged. Otherwise the width
     * is scaled by the same ratio to keep the aspect. For example, 200x100 with desiredHeight 48
     * gives ratio 0.48 and a 96x48 result; the int cast truncates, so 130x100 gives 62x48.
     * Filtering is off.
     */
    public static BitmapDrawable scaleBitmap(Context context, Bitmap bitmap, int desiredHeight) {
        BitmapDrawable scaledBitmap;
        long start=0;

        if (AppConfig.PROFILE) {
            start = System.nanoTime();
        }

        if (desiredHeight < bitmap.getHeight()) {
            double scaleRatio = (double) desiredHeight / bitmap.getHeight();
            Bitmap b = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scaleRatio), desiredHeight, false);
            scaledBitmap = new BitmapDrawable(context.getResources(), b);
        }else {
            scaledBitmap = new BitmapDrawable(context.getResources(), bitmap);
        }
        if (AppConfig.PROFILE) {
            Log.d("Image scale time", Long.toString((System.nanoTime() - start)/1000000) + " ms");
        }
        return scaledBitmap;
    }

    /**
     * Deletes only files with the logo prefix, and only in this instance's directory, so the other
     * mode's cached logos stay on disk. A file that fails to delete is only logged in profile
     * builds.
     */
    public void clearCache() {
        if (cacheDir == null)
            return;
        for (String localFileName : cacheDir.list()) {
            if (localFileName.startsWith("icona_canale_")) {
                try {
                    File localFile = new File(cacheDir, localFileName);
                    boolean deleted = localFile.delete();
                    if (AppConfig.PROFILE) {
                        if (deleted) {
                            Log.d("guidatv", "File deleted: " + localFileName);
                        } else {
                            Log.d("guidatv", "File NOT deleted: " + localFileName);
                        }
                    }
                } catch (Exception e) {
                    if (AppConfig.PROFILE) {
                        Log.d("guidatv", e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Synchronous lookup for callers that need a Bitmap now. On a miss it returns the placeholder
     * at once and starts a download with no view attached, which only stores the file; the real
     * logo appears on a later call.
     */
    public Bitmap getChannelIcon(int channelId) {
        if (cacheDir == null) {
            // cacheDir is null only with a null context, so the placeholder has to come from the
            // application instance instead.
            return ((BitmapDrawable) (AppController.getInstance().getResources().getDrawable(R.drawable.ic_guidatv))).getBitmap();
        }

        String fileName = "icona_canale_" + channelId + ".png";

        Bitmap img = loadBitmap(fileName);
        if (img != null) {
            return img;

        } else {
            downloadIcon(null, fileName);

            return ((BitmapDrawable) (context.getResources().getDrawable(R.drawable.ic_guidatv))).getBitmap();
        }
    }

    /**
     * Sets the placeholder before downloading so the view does not keep a previous image while it
     * waits; the download callback then replaces it with the fetched logo.
     */
    public void showChannelIcon(ImageView imageView, int channelId) {
        if (cacheDir == null) {
            imageView.setImageResource(R.drawable.ic_guidatv);
            return;
        }

        String fileName = "icona_canale_" + channelId + ".png";

        Bitmap img = loadBitmap(fileName);
        if (img != null) {
            imageView.setImageBitmap(img);
        } else {
            imageView.setImageResource(R.drawable.ic_guidatv);
            downloadIcon(imageView, fileName);
        }
    }

    /**
     * The remote URL is the mode's base URL plus the "se/" folder and the same file name used on
     * disk, so a download is saved under the name the next lookup reads. imageView may be null.
     */
    public void downloadIcon(ImageView imageView, String fileName) {

        //in modalita' nightMode scarico immagini da altra cartella remota, con icone
        //che si vedono bene anche con sfondo scuro
        String destPath;
        if(nightMode){
            destPath = AppConfig.getNightModeLogoUrl()+"se/"+fileName;
        }else {
            destPath = AppConfig.getLogoUrl()+"se/"+fileName;
        }

        Request<Bitmap> imageRequest = new ImageRequest (destPath,
            new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {

                    if (imageView != null) {
                        imageView.setImageBitmap(response);
                    }
                    // Runs after the optional view update, so the file is stored for the next
                    // lookup even when no view was given.
                    saveBitmap(response, fileName);
                }
            },
            /*maxWidth*/ 0, /*maxHeight*/ 0,
            ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.RGB_565,
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // set icon even if network error or image not found
                    if (imageView != null) {
                        imageView.setImageResource(R.drawable.ic_guidatv);
                    }

                    // send error message
                    if (!(error instanceof NoConnectionError)) { //non mandare errori di connessione
                        // Errors such as a missing logo on the server are reported, while the view
                        // still shows the placeholder.
                        AnalyticsTracker.logContentError("volley_image_error","volley error image: " + error.getMessage());
                    }
                }
            }
        );
        // The error listener runs only after the initial attempt and all retries have failed.
        imageRequest.setRetryPolicy(new DefaultRetryPolicy(
                7 * 1000, /*max msec timeout */
                3, /*max numero retry*/
                1.0F));

        // Goes through the shared request queue tagged "img". Both listeners run later, after this
        // method has returned.
        CacheManager.getInstance(AppController.getInstance()).addToRequestQueue(imageRequest, "img");
    }
}
