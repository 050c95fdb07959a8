/*
 * TrackInfoTask's onPostExecute calls exactly one of these methods for each task that finishes
 * without being cancelled.
 */
package com.mivorio.dev775341.app914411;

/**
 * Receives a track-info lookup's result on the main thread.
 */
interface TrackInfoListener {
    void onTrackInfo(AudioData data);

    /**
     * @param uri the uri looked up, or null for an asset
     * @param errorCode one of TrackInfoTask's ERROR_ codes
     */
    void onError(String uri, int errorCode);
}
