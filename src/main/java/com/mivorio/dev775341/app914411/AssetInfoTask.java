/*
 * Fills in the asset form of a TrackInfoTask by pointing a MediaMetadataRetriever at the asset's
 * bytes, then leaving the tag reading to readTags.
 */
package com.mivorio.dev775341.app914411;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's tags through its file descriptor.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    AudioData load(AssetFileDescriptor afd) throws IOException {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The offset and length limit the retriever to this asset's own bytes within the
            // descriptor.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } finally {
            // Closing in finally releases the descriptor even when setDataSource or readTags
            // throws.
            afd.close();
        }
    }
}
