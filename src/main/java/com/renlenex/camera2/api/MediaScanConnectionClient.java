package com.renlenex.camera2.api;

import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Requests a media scan of one file once the scanner connection is ready.
 */
final class MediaScanConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {
    private ImageSaver imageSaver;
    private String path;
    /** The connection this client was given to; its creator sets it before connecting. */
    MediaScannerConnection connection;

    MediaScanConnectionClient(ImageSaver saver, String s) {
        super();
        imageSaver = saver;
        path = s;
    }

    @Override
    public final void onMediaScannerConnected() {
        // A null MIME type list lets the scanner infer the type from the file extension.
        MediaScannerConnection.scanFile(imageSaver.context, new String[] {
            path
        }, null, null);
        // The static scan makes and closes its own connection, so this one is done with.
        connection.disconnect();
    }

    @Override
    public final void onScanCompleted(String s, Uri uri) {
    	connection.disconnect();
    }
}
