/*
 * Decodes one encoded image byte array and, on a background thread, re-encodes it as a quality-100
 * JPEG into a new file from ImageSaver. Then, on the main thread, it starts a media scan of that
 * file and sets its Exif orientation to 1. The path field carries the outcome between the two
 * threads: it stays empty unless the write succeeded.
 */
package com.renlenex.camera2.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

final class SingleImageSaveTask extends AsyncTask {

	private ImageSaver imageSaver;
    private byte[] data;
    /**
     * Empty means nothing was written; onPostExecute checks this before touching the file.
     */
    private String path = "";

    SingleImageSaveTask(ImageSaver saver, byte data[]) {
        super();
        imageSaver = saver;
        this.data = data;
    }

    @Override
    public final Object doInBackground(Object aobj[]) {
        return saveBytes();
    }

    @Override
    protected final void onPostExecute(Object obj) {
        super.onPostExecute(obj);
        // Nothing to scan or rewrite when the file could not be written.
        if (path.isEmpty()) {
            return;
        }
        MediaScanConnectionClient mediascannerconnectionclient = new MediaScanConnectionClient(imageSaver, path);
        final MediaScannerConnection sc = new MediaScannerConnection(imageSaver.context, mediascannerconnectionclient);
        // Assigned before connect so the client's callback can disconnect this same connection.
        mediascannerconnectionclient.connection = sc;
        sc.connect();

        // As in ImageSaver, only the orientation is written; the size and the rest stay as read
        // from the file.
        try {
    		ExifInterface exifinterface;
    		exifinterface = new ExifInterface(path);

    		exifinterface.setAttribute("Orientation", "1");
    		exifinterface.saveAttributes();

    	} catch (IOException e) {
    		Log.e("Error copying Exif data", " ");
    		e.printStackTrace();
    	}
    }

    private Void saveBytes() {
    	Log.i("level", "ImageSaver--->run");
    	// Both folders must exist before the path from createJpegFile can be opened for writing.
    	imageSaver.createDirectory();
    	imageSaver.createJpegDirectory();

    	// decodeByteArray reads the whole array from offset 0, so data must hold exactly one
    	// complete encoded image.
    	Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        File file = imageSaver.createJpegFile();
                
        try {
            java.io.FileOutputStream fileoutputstream = new FileOutputStream(file);
            boolean written = bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, fileoutputstream);
            fileoutputstream.close();
            // Set only once the file is written, so onPostExecute never gets a missing or partial
            // file.
            if (written) {
                path = file.getAbsolutePath();
            }
        } catch (FileNotFoundException filenotfoundexception) {
            filenotfoundexception.printStackTrace();
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        // The return value is unused; the result travels only through path.
        return null;
    }
}
