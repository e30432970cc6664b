/*
 * Handles one download request at a time on the service's worker thread. A file already at TO_PATH
 * is kept unless OVERWRITE is set, and the request still ends with DOWNLOADED. Otherwise it
 * broadcasts DOWNLOADING, requires HTTP 200, refuses any content type on the request's list,
 * copies the body into TO_PATH plus ".part", and then moves that file onto TO_PATH. Each broadcast
 * carries FROM_URI, TO_PATH and AUTOPLAY back, so receivers can match it to the request.
 */
package com.taldenix.atifaslamsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one request at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED or ERROR. The body goes to a temporary file first, so TO_PATH only ever holds a whole
 * download.
 */
public class FileDownloader extends IntentService {
    /**
     * The suffix DOWNLOADING, DOWNLOADED or ERROR is appended.
     */
    static final String BROADCAST = "com.taldenix.atifaslamsongs.FileDownloader.broadcast.";
    static final String EXTRA_ERROR_MESSAGE = "com.taldenix.atifaslamsongs.extra.ERROR_MESSAGE";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File file = new File(toPath);
        // An existing file with no OVERWRITE skips the fetch and goes straight to the DOWNLOADED
        // broadcast.
        if (!file.exists() || intent.getBooleanExtra("com.taldenix.atifaslamsongs.extra.OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADING", null);
            // The same ".part" suffix that AudioCacheMap.getItemTempPath uses.
            File temp = new File(toPath + ".part");
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                String accept = intent.getStringExtra("com.taldenix.atifaslamsongs.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // getResponseCode sends the request; a 404, for example, becomes an IOException
                // with the code and its message, and that ends in an ERROR broadcast.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException(getString(R.string.http_error, code, connection.getResponseMessage()));
                }
                String type = connection.getContentType();
                // Keeps only the media type in lower case: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg", and a missing header becomes "".
                type = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
                ArrayList<String> refused = intent.getStringArrayListExtra("com.taldenix.atifaslamsongs.extra.UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(type)) {
                    throw new IOException(getString(R.string.unacceptable_type, type));
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream, which ends the copy.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                // The old file is deleted before the rename; if the delete or the rename fails,
                // the request ends in ERROR.
                if ((file.exists() && !file.delete()) || !temp.renameTo(file)) {
                    throw new IOException(getString(R.string.unable_to_write_file, toPath));
                }
            } catch (IOException e) {
                // The partial file is removed, and the return skips the DOWNLOADED broadcast.
                temp.delete();
                broadcast(intent, "ERROR", getString(R.string.download_failed, fromUri, e.getMessage()));
                return;
            } finally {
                // The connection is closed on every path, the failed ones included.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        broadcast(intent, "DOWNLOADED", null);
    }

    private void broadcast(Intent request, String what, String errorMessage) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        if (errorMessage != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        sendBroadcast(intent);
    }
}
