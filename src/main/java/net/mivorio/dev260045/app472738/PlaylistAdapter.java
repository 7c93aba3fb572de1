/*
 * Binds a Playlist to list rows. The row count and items come from the playlist, giving zero rows
 * and null items while it is null. Each row holder forwards taps and context-menu creation to the
 * listeners given at construction, passing the row's adapter position. The current row's label
 * follows playlist.playerState, so it only changes when that field is updated and the adapter is
 * notified. setPlaylist swaps the data and redraws every row.
 */
package net.mivorio.dev260045.app472738;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a station's track list: each track's title, and for the current track the state of
 * the player. A tap reports the row to the ItemClickListener; a long press lets the
 * ContextMenuListener build the row's context menu, then adds the items of the groups the stations
 * handle but do not list: play (14 a file, 15 a stream), pause (16), stop (17) and restart (18)
 * for the current track, and download and play (11), download (12), cancel the download (13) and
 * delete the download (19) for a downloadable file.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView state;

        RowHolder(View row)
        {
            super(row);
            title = (TextView)row.findViewById(R.id.row_title);
            state = (TextView)row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition can return -1 for a row that has left the list, and the listener
            // receives it unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            int position = getAdapterPosition();
            // The listener runs first, so its header and items come before the playback and
            // download items added below.
            contextMenuListener.onCreateItemContextMenu(menu, position);
            AudioItem item = getItem(position);
            if (item == null)
                return;
            // Any row other than the current track counts as Stopped, so it offers only play, plus
            // the download items when they apply.
            AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.PlaybackState.Stopped;
            // The item id is the row position, which the menu handler reads back as the track
            // index. Example: a paused current track gets play, stop and restart but no pause; a
            // preparing one gets only stop and restart.
            if (state != AudioService.PlaybackState.Playing && state != AudioService.PlaybackState.Preparing)
                menu.add(item.type.isLiveStream() ? 15 : 14, position, 0, R.string.audio_context_menu_play);
            if (state == AudioService.PlaybackState.Playing)
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            if (state != AudioService.PlaybackState.Stopped)
            {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
            // Live streams never get download items, even when isDownloadable is true.
            if (item.isDownloadable() && !item.type.isLiveStream())
            {
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position, or null for a position outside the list. */
    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        // A null item leaves the title empty rather than throwing.
        holder.title.setText(item != null ? item.title : null);
        // 0 is never a valid resource id, so here it means no label. Stopped and any other state
        // fall through to the default case and keep 0.
        int state = 0;
        // playlist is not null-checked here because getItemCount returns 0 without a playlist, so
        // no rows are bound.
        if (playlist.isCurrentIndex(position))
        {
            switch (playlist.playerState)
            {
                case Preparing:
                    state = R.string.row_state_preparing;
                    break;
                case Playing:
                    state = R.string.row_state_playing;
                    break;
                case Paused:
                    state = R.string.row_state_paused;
                    break;
                default:
                    break;
            }
        }
        if (state != 0)
        {
            holder.state.setText(state);
        }
        else
        {
            // Holders are recycled, so the label must be cleared explicitly. Otherwise a row that
            // was once current would keep its old state.
            holder.state.setText(null);
        }
    }
}
