/*
 * Fills RecyclerView rows from a Playlist. Each row shows the track's title and description, a
 * bold title for the current track, and an icon chosen from the player's state and the cache map
 * loaded under CACHE_FILE. Clicks and context menus go to the two listeners with the row's adapter
 * position. setPlaylist swaps the list and rebinds every row.
 */
package com.mivorio.dev775341.app914411;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in rows of the given layout. The current track's title is bold, and
 * the row's indicator shows the track's play or download state from the download cache.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {
    /** The cache file that both audio screens load into the cache service. */
    private static final String CACHE_FILE = "audio_cache.dat";

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * The layout resource for every row. It must contain the views title, description and
     * indicator.
     */
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because the new playlist may differ at any position.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.get(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is 0, so onBindViewHolder never runs with a null playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with the parent's layout params but not attached, because
        // RecyclerView attaches rows itself.
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.get(position);
        boolean current = playlist.isCurrent(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);

        // getCache answers null until the cache file is loaded, and then every row not playing
        // shows no icon.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // A track without an entry starts from NONE rather than from the map's default.
        CacheItem.Status status = cache != null && cache.hasEntry(item.uri) ? cache.getStatus(item.uri) : CacheItem.Status.NONE;
        // The player's state wins over the cache for the current track. For example, a current
        // track that is cached but paused shows the pause icon, not the download-done icon.
        if (current && playlist.state == AudioService.State.Playing) {
            status = CacheItem.Status.PLAYING;
        } else if (current && playlist.state == AudioService.State.Paused) {
            status = CacheItem.Status.PAUSED;
        } else if (cache != null && cache.isCached(item.uri)) {
            status = CacheItem.Status.DOWNLOADED;
        }
        int icon;
        switch (status) {
            case PLAYING:
            case STREAMING:
                icon = android.R.drawable.ic_media_play;
                break;
            case PAUSED:
                icon = android.R.drawable.ic_media_pause;
                break;
            case DOWNLOADED:
                icon = android.R.drawable.stat_sys_download_done;
                break;
            case QUEUED:
            case DOWNLOADING:
                icon = android.R.drawable.stat_sys_download;
                break;
            default:
                // NONE and any other status get no icon, and the indicator is then hidden rather
                // than left blank.
                icon = 0;
                break;
        }
        holder.indicator.setImageResource(icon);
        // GONE lets the text take the indicator's space.
        holder.indicator.setVisibility(icon != 0 ? View.VISIBLE : View.GONE);
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
            indicator = row.findViewById(R.id.indicator);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION, which is -1, while the row is
            // being removed or the data reloaded, and the listener gets that value as it is.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
