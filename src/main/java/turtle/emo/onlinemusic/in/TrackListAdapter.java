/*
 * Binds the playlist to plain TextView rows built in code. getItemCount and onBindViewHolder read
 * the playlist field directly, so setPlaylist is the way to swap it with the rows refreshed. Each
 * view holder turns its click and context-menu events into the row's adapter position and forwards
 * that to the listeners given to the constructor.
 */
package turtle.emo.onlinemusic.in;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist, showing its title; the current track's row is bold and
 * marked. A tap selects the track, and a long press opens the row's context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface ItemClickListener {
        void onTrackSelected(int index);
    }

    public interface ContextMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * May be null, which shows an empty list. It is package-visible, so assigning it directly
     * skips notifyDataSetChanged.
     */
    Playlist playlist;

    public TrackListAdapter(Context context, ItemClickListener clickListener,
                            ContextMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // 16 dp in pixels for the screen's density, for example 32 px at density 2.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        view.setPadding(padding, padding, padding, padding);
        return new TrackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Current-track marking is read at bind time, so a change of current track shows only once
        // the rows are rebound.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.titleView.setText(current ? "\u25B6 " + item.title : item.title);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // The selected state lets a state-list background mark the row too.
        holder.itemView.setSelected(current);
    }

    /**
     * An inner class, so it can reach the adapter's listeners.
     */
    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;

        TrackViewHolder(TextView view) {
            super(view);
            titleView = view;
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION while the row is being removed or before layout settles; such a click is
            // ignored rather than sent as -1.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onTrackSelected(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // Same guard as onClick: a row without a position gets no menu items.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                menuListener.onCreateTrackMenu(menu, position);
            }
        }
    }
}
