package com.music.akhilsongs;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

// SKELETON: to be written (issue 7).
public final class UrlDownloader {
    public interface ProgressCallback {
        int getUpdateThreshold();
        boolean onProgress(long currentBytes);
        void setTotalBytes(long totalBytes);
    }

    public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException { throw new UnsupportedOperationException("skeleton"); }
}
