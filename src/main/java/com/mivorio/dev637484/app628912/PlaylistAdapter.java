package com.mivorio.dev637484.app628912;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, marking the current track. A row tap and a row's
 * context menu are handed to the screen with the row's position, which is the track index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		/**
		 * @param position The tapped track's index, or -1 (RecyclerView.NO_POSITION) when the row
		 *                 is no longer in the list.
		 */
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		/**
		 * Fills the context menu of the track at position (-1 when the row is gone).
		 */
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutResId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	/**
	 * Shows another playlist and redraws the list.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * @return The track at position, or null when there is none.
	 */
	public AudioItem getItem(int position) {
		return this.playlist != null ? this.playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return this.playlist != null ? this.playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(this.inflater.inflate(this.rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		if (item == null) {
			return;
		}
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		boolean hasDescription = item.description != null && item.description.length() > 0;
		holder.description.setText(hasDescription ? item.description : "");
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		holder.itemView.setActivated(this.playlist.isCurrentIndex(position));
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			this.title = (TextView) row.findViewById(R.id.row_title);
			this.description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			if (itemClickListener != null) {
				itemClickListener.onItemClick(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			if (contextMenuListener != null) {
				contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
			}
		}
	}
}
