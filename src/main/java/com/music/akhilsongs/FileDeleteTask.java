package com.music.akhilsongs;

import android.os.AsyncTask;

// SKELETON: to be written (issue 7).
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) { this.callback = callback; }

    @Override
    protected Boolean doInBackground(String... paths) { throw new UnsupportedOperationException("skeleton"); }
}
