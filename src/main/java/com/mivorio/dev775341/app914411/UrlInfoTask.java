/*
 * load runs on the worker thread; when setDataSource cannot open the source it throws
 * IllegalArgumentException, which TrackInfoTask reports as ERROR_BAD_DATA.
 */
package com.mivorio.dev775341.app914411;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file at a url.
 */
class UrlInfoTask extends TrackInfoTask<String> {

    UrlInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    AudioData load(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(url, new HashMap<String, String>());
        return readTags(retriever);
    }
}
