/*
 * Decodes each byte array in a list into a bitmap on a background thread and re-encodes it as a
 * quality-100 JPEG into a fresh file from ImageSaver. For each file written, it hands a copy and
 * the path to the shared ImageSaver.callback, starts a media scan and sets the Exif orientation to
 * 1. Both directories are created once before the loop, since createJpegFile only builds a name
 * and creates no folders.
 */
package com.renlenex.camera2.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.util.Log;

import com.renlenex.commonsui.utils.BitmapManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

final class BurstImageSaveTask extends AsyncTask {

	private ImageSaver imageSaver;
    /**
     * Elements are cast to byte[] when read; each one is decoded as a single encoded image.
     */
    private List images;

    BurstImageSaveTask(ImageSaver imageSaver1, List list) {
        super();
        imageSaver = imageSaver1;
        images = list;
    }

    @Override
    protected final Object doInBackground(Object aobj[]) {
        return saveBitmaps();
    }

    private List saveBitmaps() {
    	Bitmap bitmap = null;
    	String path = "";

    	Log.e("TEST", (new StringBuilder()).append("d size ").append(images.size()).toString());
    	imageSaver.createDirectory();
    	imageSaver.createJpegDirectory();
	    
        for (int i = 0; i < images.size(); i++) {
	    	Log.i("level", "ImageSaver--->run");
        	// Only one decoded bitmap is held at a time: the one from the previous pass is
        	// recycled here, after its copy was already handed to the callback.
        	if(bitmap != null && !bitmap.isRecycled()) {
            	bitmap.recycle();
        	}
        	bitmap = BitmapFactory.decodeByteArray((byte[])images.get(i), 0, ((byte[])images.get(i)).length);
            File file = imageSaver.createJpegFile();        
            path = file.getAbsolutePath();
            try {
                FileOutputStream fileoutputstream = new FileOutputStream(file);
                boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileoutputstream);
                fileoutputstream.close();
                // An image that failed to encode or write is not reported as saved.
                if (!written) {
                    continue;
                }
                Bitmap copy = BitmapManager.copy(bitmap);
                // The callback is static and may be null, in which case the copy is simply
                // dropped.
                if(ImageSaver.callback != null)
                	ImageSaver.callback.saveResult(copy, path);
                MediaScanConnectionClient mediascannerconnectionclient = new MediaScanConnectionClient(imageSaver, path);
                final MediaScannerConnection sc = new MediaScannerConnection(imageSaver.context, mediascannerconnectionclient);
                // Set before connect so onMediaScannerConnected can disconnect this same
                // connection.
                mediascannerconnectionclient.connection = sc;
                sc.connect();

                try {
            		ExifInterface exifinterface;
            		exifinterface = new ExifInterface(path);

            		exifinterface.setAttribute("Orientation", "1");
            		exifinterface.saveAttributes();

            	} catch (IOException e) {
            		Log.e("Error copying Exif data", " ");
            		e.printStackTrace();
            	}

            } catch (FileNotFoundException filenotfoundexception) {
                filenotfoundexception.printStackTrace();
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        }

        // The task produces no result; each saved image is reported only through the callback.
        return null;
    }
}
