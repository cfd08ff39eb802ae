/*
 * Shows a Playlist in a RecyclerView, one row per track, and marks the current track as selected
 * with a ▶ prefix. A tap hands the row's position to the click listener. A long press builds a
 * context menu whose group id names the action and whose item id is the row position, then lets
 * the menu listener add its own entries. A null playlist shows no rows.
 */
package com.mivorio.dev516441.app480089;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface TrackClickListener {
		void onTrackClick(int position);
	}

	public interface TrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		ViewHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.row_title);
			description = (TextView) view.findViewById(R.id.row_description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// NO_POSITION comes while the row is being removed or the data has just been reset;
			// such taps are dropped.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && clickListener != null)
				clickListener.onTrackClick(position);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			int position = getAdapterPosition();
			if (position == RecyclerView.NO_POSITION)
				return;
			addTrackItems(menu, position);
			if (menuListener != null)
				menuListener.onCreateTrackMenu(menu, position);
		}
	}

	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
			Playlist playlist, int rowLayoutRes) {
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, including the current-track marker.
		notifyDataSetChanged();
	}

	AudioItem getItem(int position) {
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		boolean current = playlist != null && playlist.isCurrentIndex(position);
		holder.itemView.setSelected(current);
		// Only the current row gets "▶ " before its title; a position with no item shows empty
		// text.
		holder.title.setText(item == null ? "" : current ? "\u25b6 " + item.title : item.title);
		holder.description.setText(item == null ? "" : item.description);
	}

	// the play and cache items the activities handle in onContextItemSelected, by group
	private void addTrackItems(ContextMenu menu, int position) {
		AudioItem item = getItem(position);
		if (item == null)
			return;
		// Pause and Stop appear only for the current row while the state is Playing; in every
		// other case the menu offers Play.
		boolean playing = playlist.isCurrentIndex(position) && playlist.state == AudioService.PlaybackState.Playing;
		if (item.isDownloadable()) {
			AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
			// Without a cache map, the item falls back to CacheItem.empty().
			CacheItem cached = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
			if (cached.downloaded) {
				// Groups 18 and 19 act on a finished download, 13 on a queued or running one, and
				// 11 and 12 start a download. Groups 14, 16 and 17 control playback, and the item
				// id carries the row position for the handler.
				menu.add(18, position, 0, R.string.ui_reset);
				menu.add(19, position, 0, R.string.ui_delete_download);
			} else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(13, position, 0, R.string.ui_cancel_download);
			} else {
				menu.add(11, position, 0, R.string.ui_download_and_play);
				menu.add(12, position, 0, R.string.ui_download);
			}
		}
		if (playing) {
			menu.add(16, position, 0, R.string.ui_pause);
			menu.add(17, position, 0, R.string.ui_stop);
		} else {
			menu.add(14, position, 0, R.string.ui_play);
		}
	}
}
