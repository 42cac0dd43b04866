/*
 * Performs a blocking HTTP download: a non-200 answer or a listed MIME type ends in IOException
 * before the file is opened; otherwise the body is streamed into the file while the callback
 * learns the total size and then the running count each time at least its threshold of new bytes
 * has arrived, plus once at the end. A cancel from the callback or a failure during the copy
 * deletes the file, and the connection is disconnected on every path.
 */
package com.music.akhilsongs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file, telling a callback the progress; the callback may cancel it.
 */
public final class UrlDownloader {
    public interface ProgressCallback {
        int getUpdateThreshold();

        /**
         * Returns true to cancel the download.
         */
        boolean onProgress(long currentBytes);

        /**
         * Receives getContentLength as is, which is -1 when the server sends no length.
         */
        void setTotalBytes(long totalBytes);
    }

    public static void download(String uri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            // Without a header the connection sends its default Accept.
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(code + " " + connection.getResponseMessage() + ": " + uri);
            }

            // The MIME type without its parameters, such as "; charset=UTF-8"
            String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim()
                    .toLowerCase(Locale.US);
            // The type was lower-cased, so listed types must be lower case to match; a missing
            // content type becomes the string "null" through String.valueOf.
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + ": " + uri);
            }

            callback.setTotalBytes(connection.getContentLength());
            int threshold = callback.getUpdateThreshold();

            InputStream in = connection.getInputStream();
            // The file is created or truncated only here, after the status and type checks have
            // passed.
            OutputStream out = new FileOutputStream(file);
            boolean cancelled = false;
            boolean done = false;
            try {
                byte[] buffer = new byte[8192];
                long count = 0;
                long reported = 0;
                int length;
                while (!cancelled && (length = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, length);
                    count += length;
                    // With a threshold of 65536 and 8192-byte reads, progress is reported at
                    // 65536, 131072 and so on; a threshold of 0 reports after every read.
                    if (count - reported >= threshold) {
                        reported = count;
                        cancelled = callback.onProgress(count);
                    }
                }
                // The rest past the last threshold is reported too.
                done = !cancelled && (count == reported || !callback.onProgress(count));
            } finally {
                out.close();
                in.close();
                // done is true only when the copy ran to the end and the last report did not
                // cancel; e.g. 100000 bytes at threshold 65536 report 65536, then 100000, and a
                // true answer to that last call still deletes the file.
                if (!done) file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
