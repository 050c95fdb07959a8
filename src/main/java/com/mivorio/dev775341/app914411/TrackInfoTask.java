/*
 * Subclasses supply load, which runs on the worker thread. doInBackground records the source and
 * any failure in fields, and onPostExecute reads them on the main thread to choose the listener
 * call. Tag reading for sources that MediaMetadataRetriever can open is shared here.
 */
package com.mivorio.dev775341.app914411;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A cancellable track-info lookup. A cancelled task tells its listener nothing.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, AudioData> {
    /** The source could not be read. */
    static final int ERROR_CONNECTION = -1;
    /** The source answered with something that is not track info. */
    static final int ERROR_BAD_DATA = -3;

    private final TrackInfoListener listener;
    /**
     * Set only when the source is a String, so any other source is reported with a null uri.
     */
    private String uri;
    private int errorCode;

    TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    abstract AudioData load(P source) throws IOException;

    @Override
    protected final AudioData doInBackground(P... sources) {
        if (sources[0] instanceof String) {
            uri = (String) sources[0];
        }
        try {
            return load(sources[0]);
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
        } catch (RuntimeException e) {
            errorCode = ERROR_BAD_DATA;
        }
        return null;
    }

    @Override
    protected final void onPostExecute(AudioData data) {
        if (data != null) {
            listener.onTrackInfo(data);
        } else {
            listener.onError(uri, errorCode);
        }
    }

    /** Reads artist, album and year from a retriever that has its data source. */
    static AudioData readTags(MediaMetadataRetriever retriever) {
        AudioData data = new AudioData();
        try {
            data.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            data.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            data.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        } finally {
            try {
                // Released even when reading a tag throws, and a failing release does not hide the
                // tags already read.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes an empty string, so the three fields are never null.
        return value != null ? value : "";
    }
}
