/*
 * Binds a Playlist to a RecyclerView: the row count follows the list's size, each bound row shows
 * its track title, and only the current row gets an icon taken from the list's playerState. Rows
 * pass taps and context-menu requests to the listeners given at construction, and setPlaylist
 * swaps the list and redraws every row.
 */
package belmeria.alishmas.mehdi.jahani;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track: its title, and on the current track a mark of whether it plays or pauses.
 * A tap and a long press go to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list rather than failing.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        return new TrackHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // getItem returns null for an invalid index, so position must lie within the current
        // playlist's size.
        holder.title.setText(playlist.getItem(position).title);
        // 0 is no drawable, so setImageResource(0) clears a mark left on a recycled row.
        int mark = 0;
        if (playlist.isCurrentIndex(position)) {
            // Preparing shows the play icon too; Stopped and any other state leave the current row
            // unmarked.
            if (playlist.playerState == AudioService.PlaybackState.Playing || playlist.playerState == AudioService.PlaybackState.Preparing) {
                mark = R.drawable.ic_play;
            } else if (playlist.playerState == AudioService.PlaybackState.Paused) {
                mark = R.drawable.ic_pause;
            }
        }
        holder.state.setImageResource(mark);
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView state;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            // Listeners are attached once per holder, and the position is looked up when the event
            // fires, so a recycled row reports its current position.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) when the row was removed but
            // not yet laid out, so the listener must check it.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
