/*
 * Builds unique JPEG file paths under the public Pictures folder plus /Camera16/, creates those
 * folders, and saves a single bitmap asynchronously. saveImage writes on a background thread.
 * Then, on the main thread, it reports a copy and the path to the static callback, starts a media
 * scan through MediaScanConnectionClient and resets the Exif orientation to 1. The package's save
 * tasks reuse createDirectory, createJpegDirectory, createJpegFile and context, calling the two
 * create methods before asking for a file name.
 */
package com.renlenex.camera2.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.renlenex.commonsui.utils.BitmapManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import garteto.camera.ResultHandler;

public final class ImageSaver {

    /**
     * Static, so one handler receives results from every ImageSaver and every save task in the
     * package; null means results are not reported.
     */
    public static ResultHandler callback;

    public Activity activity;

    /**
     * Application context, read by MediaScanConnectionClient and the save tasks to connect to the
     * media scanner.
     */
    Context context;

    private String directory = "";

    private String subDirectory = "";

    public ImageSaver(Activity act) {
        activity = act;
        context = activity.getApplicationContext();
        directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
        subDirectory = "/Camera16/";
        Log.e("ex01", (new StringBuilder("Image saving directory: ")).append(directory).append(subDirectory).toString());
    }

    public final void saveImage(Bitmap bitmap) {
        final ImageSaver imageSaver = this;
        AsyncTask asynctask = new AsyncTask() {

        	// Set by saveBitmap on the background thread and read later in onPostExecute; it is
        	// set before the write, so it holds a path even when the write fails.
        	private String path = "";

        	@Override
        	public final Object doInBackground(Object aobj[]) {
                return saveBitmap((Bitmap[]) aobj);
            }

            @Override
            protected final void onPostExecute(Object obj) {
                Bitmap bitmap1 = (Bitmap)obj;
                super.onPostExecute(bitmap1);
                // A failed save yields null from doInBackground, so the callback then gets a null
                // bitmap together with the path.
                Bitmap copy = null;
                if(bitmap1 != null)
                    copy = BitmapManager.copy(bitmap1);
                if(callback != null)
                    callback.saveResult(copy, path);

                MediaScanConnectionClient mediascannerconnectionclient = new MediaScanConnectionClient(imageSaver, path);
                mediascannerconnectionclient.connection = new MediaScannerConnection(context, mediascannerconnectionclient);
            	mediascannerconnectionclient.connection.connect();

                // Only the orientation is written; the size and the rest stay as read from the file.
                try {
            		ExifInterface exifinterface;
            		exifinterface = new ExifInterface(path);

            		exifinterface.setAttribute("Orientation", "1");
            		exifinterface.saveAttributes();

            	} catch (IOException e) {
            		Log.e("Error copying Exif data", " ");
            		e.printStackTrace();
            	}
                // The bitmap passed to saveImage is recycled here after a successful write, so the
                // caller must not use it afterwards; only the copy survives.
                if(bitmap1 != null && !bitmap1.isRecycled()) {
                    bitmap1.recycle();
                }
                return;
            }

            private Bitmap saveBitmap(Bitmap abitmap[]) {
            	Log.i("level", "ImageSaver--->run");
                Bitmap bitmap1 = abitmap[0];

            	createDirectory();
            	createJpegDirectory();
                File file = createJpegFile();
                path = file.getAbsolutePath();
                try {
                    java.io.FileOutputStream fileoutputstream = new FileOutputStream(file);
                    boolean written = bitmap1.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, fileoutputstream);
                    fileoutputstream.close();
                    // Returning null on a failed encode is what makes onPostExecute skip copying
                    // and recycling.
                    return written ? bitmap1 : null;
                } catch (FileNotFoundException filenotfoundexception) {
                    filenotfoundexception.printStackTrace();
                } catch (IOException ioexception) {
                    ioexception.printStackTrace();
                }
                return null;
            }
        };
        asynctask.execute(new Bitmap[] {bitmap});
    }

    protected final void createDirectory() {
    	File file1 = new File(directory);
    	if(!file1.exists()) {
        	// mkdir creates only the last level, so the parent of the Pictures folder must already
        	// exist.
        	file1.mkdir();
    		Log.e("ex1", (new StringBuilder("Directory has been created...")).append(file1).toString());
    	}
    }

    protected final void createJpegDirectory() {
        File file = new File(directory + subDirectory);
        if(!file.exists()) {
        	// mkdirs also creates any missing parents.
        	file.mkdirs();
        	Log.e("ex1", (new StringBuilder("Jpeg directory has been created...")).append(file).toString());
        }
    }

    public final File createJpegFile() {
        long imageTimeStamp = System.currentTimeMillis();
        // The name is timestamp_random.jpg with random in 0..999; for example, timestamp 1700 and
        // draw 42 give 1700_42.jpg. Two files made in the same millisecond clash only when both
        // draw the same number.
        int rand = (new Random()).nextInt(1000);
        File file = new File(directory+subDirectory);
        File saveFile;
        Log.i("ex1", (new StringBuilder("JpegSaver ")).append(imageTimeStamp).append("_").append(rand).append(".").append("jpg").toString());
        Log.e("ex1", (new StringBuilder("Saved file name ")).append(new File(file, (new StringBuilder()).append(imageTimeStamp).append("_").append(rand).append(".").append("jpg").toString())).toString());
        // Only a File object is built and nothing is created on disk, so callers must create the
        // directories first.
        saveFile = new File(file, (new StringBuilder()).append(imageTimeStamp).append("_").append(rand).append(".").append("jpg").toString());
        return saveFile;
    }

}
