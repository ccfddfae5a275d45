/*
 * Reads a remote file's tags in the background step, where a MediaMetadataRetriever is pointed at
 * the url and then released, and hands the resulting TrackInfo to the callback in the result step.
 */
package com.ixlerel.dev5820.app645061;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file, which the retriever fetches by its url.
 */
final class HtmlFetchTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    HtmlFetchTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.readFrom(retriever);
        } catch (IOException | RuntimeException e) {
            // A url that cannot be read yields null, so the callback gets null rather than an
            // exception.
            return null;
        } finally {
            // Errors from release are swallowed so that they cannot replace the returned result.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
