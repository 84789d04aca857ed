package id.pritafen.laguindiaoffline;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist track. The current track's row is marked and shows the player state, so
 * the screen redraws the list on every state change.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    // A light tint of the primary colour behind the current row
    private static final int CURRENT_ROW_COLOR = 0x1F3F51B5;

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn; no finer change events are sent.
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
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only called for positions below getItemCount(), which is 0 while playlist is null, so
        // playlist is set here.
        AudioItem item = playlist.getItem(position);
        String title = "";
        String description = "";
        if (item != null) {
            // An untitled track shows its uri, as the player's now-playing text does
            title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
            description = item.description;
        }
        holder.title.setText(title);
        holder.description.setText(description);
        // GONE rather than INVISIBLE, so an empty description takes no space.
        holder.description.setVisibility(description == null || description.length() == 0 ? View.GONE : View.VISIBLE);

        boolean current = playlist.isCurrentIndex(position);
        // Rows are recycled, so both the marked and the plain look are set on every bind. Setting
        // only the current case would leave marks on reused rows.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
        // Stopped shows no text. Other states show the enum constant's name as is, so renaming a
        // State changes what the row shows.
        String stateText = current && playlist.state != null && playlist.state != AudioService.State.Stopped ?
                playlist.state.name() : "";
        holder.state.setText(stateText);
        holder.state.setVisibility(stateText.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.item_title);
            description = (TextView)itemView.findViewById(R.id.item_description);
            state = (TextView)itemView.findViewById(R.id.item_state);
            // getAdapterPosition() gives the row's place now, not where it was bound. It can be
            // RecyclerView.NO_POSITION (-1) just after the data changes, so listeners must allow
            // for it.
            itemView.setOnClickListener(v -> itemClickListener.onItemClick(getAdapterPosition()));
            // The platform shows this row's menu on a long press and hands the chosen item to the
            // activity's onContextItemSelected; the items carry the position as their id.
            itemView.setOnCreateContextMenuListener((menu, v, menuInfo) ->
                    contextMenuListener.onCreateContextMenu(menu, getAdapterPosition()));
        }
    }
}
