/*
 * Binds a Playlist to a RecyclerView: each row is inflated from audio_list_item, filled from the
 * playlist item at its position, and sends clicks and context-menu requests to the two listeners
 * with the row's adapter position. A null playlist yields zero rows and null items, and
 * setPlaylist swaps the playlist and redraws every row.
 */
package com.music.akhilsongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, each with its title and description, the current track marked.
 */
public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {
  public interface OnItemClickListener {
    void onItemClick(int index);
  }

  public interface OnItemContextMenuListener {
    void onItemContextMenu(ContextMenu menu, int itemId);
  }

  private final LayoutInflater inflater;
  private final OnItemClickListener clickListener;
  private final OnItemContextMenuListener contextMenuListener;
  private Playlist playlist;

  public RecyclerAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist) {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // The whole list may differ, so every row is rebound; without this the rows keep showing the
    // old playlist.
    notifyDataSetChanged();
  }

  public AudioItem getItem(int index) {
    return playlist != null ? playlist.getItem(index) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    AudioItem item = playlist.getItem(position);
    // Only the row whose position equals the playlist's current index is styled as current.
    boolean current = position == playlist.getCurrentIndex();
    holder.titleView.setText(item.title);
    // Non-current rows are set back to NORMAL explicitly because a recycled holder keeps the
    // typeface of the row it showed before.
    holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    holder.descriptionView.setText(item.description);
    // The current row gets a translucent tint and every other row 0, a transparent background, so
    // a recycled row loses an earlier highlight.
    holder.itemView.setBackgroundColor(current ? 0x3300BCD4 : 0);
  }

  class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView titleView;
    final TextView descriptionView;

    ViewHolder(View itemView) {
      super(itemView);
      titleView = itemView.findViewById(android.R.id.text1);
      descriptionView = itemView.findViewById(android.R.id.text2);
      itemView.setOnClickListener(this);
      itemView.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View v) {
      // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row's position is
      // unknown, such as during removal, and the listener receives that value as is.
      clickListener.onItemClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      // The adapter position is passed as itemId, so the listener's itemId is a position, not a
      // stable id.
      contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
    }
  }
}
