/*
 * Binds each row to the AudioItem at its position in the current Playlist, using the layout id
 * given at construction; a null playlist simply yields no rows. Each RowHolder registers itself as
 * its row's click and context-menu listener. It reports only the adapter position to the screen's
 * listener, which can look the item up again through getItem.
 */
package com.mivorio.dev396765.app377067;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as rows of a station's row layout (title in text1, description in text2),
 * marks the current item, and passes row taps and context menus on to the screen.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is replaced, so every row is rebound rather than tracking individual
        // changes.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Rows with an empty title show the uri instead, matching AudioService's now-playing text.
        holder.title.setText(item.title.length() > 0 ? item.title : item.uri);
        // text2 is optional: layouts without it show only the title.
        if (holder.description != null) {
            holder.description.setText(item.description);
            // GONE collapses the second line entirely when there is no description.
            holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        // Only the row at the playlist's current index is activated; how that looks is up to the
        // row layout.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            // Both views are looked up once per holder, not on every bind.
            title = (TextView)row.findViewById(android.R.id.text1);
            description = (TextView)row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
                // removed or a layout is pending, and that value is passed on as is.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            if (menuListener != null) {
                // The same position rule as for clicks applies here.
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
