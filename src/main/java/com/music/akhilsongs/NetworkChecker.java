package com.music.akhilsongs;

// SKELETON: to be written (issue 7).
public final class NetworkChecker {
    public static boolean isOnline() { throw new UnsupportedOperationException("skeleton"); }
    public static boolean isNetworkAvailable() { throw new UnsupportedOperationException("skeleton"); }
}
