/*
 * Binds a Playlist to a RecyclerView. getItemCount and getItem read the held playlist and treat
 * null as empty. onBindViewHolder asks the playlist which index is current to pick the typeface
 * and the selected state. Each ViewHolder registers itself as its row's click and context-menu
 * listener and forwards the row's adapter position to the listeners given at construction.
 * setPlaylist swaps the data and redraws every row.
 */
package net.mivorio.dev528355.app520497;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: each track's title and description in the screen's row layout
 * (TextViews R.id.title and R.id.description); the playlist's current track is shown selected,
 * its title in bold. A tap reports the row to the ItemClickListener, a long press lets the
 * ContextMenuListener fill the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full data-set change rebinds every visible row, which is also how the bold styling
        // moves to a newly current track.
        notifyDataSetChanged();
    }

    /** The track of a row, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist there are no rows, so RecyclerView never binds one; that is why
        // onBindViewHolder can call playlist.isCurrentIndex without a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // gives the row layout params from the parent.
        return new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Typeface and selected state are set on every bind, bold or not, because holders are
        // recycled; otherwise a row that once showed the current track would stay bold.
        boolean current = playlist.isCurrentIndex(position);
        // A null item leaves both texts empty rather than keeping a recycled row's old text.
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item != null ? item.description : "");
        holder.itemView.setSelected(current);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is NO_POSITION while the row is being removed or the adapter's
            // data has changed since the last layout; the check keeps -1 from reaching the
            // listener.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && itemClickListener != null)
                itemClickListener.onItemClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // If no ContextMenuListener was given, the long press still builds a context menu, but
            // nothing is added to it.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null)
                contextMenuListener.onCreateItemContextMenu(menu, position);
        }
    }
}
