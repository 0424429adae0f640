package com.google.android.gms.games;

/** Stand-in for the listener of a players load. */
public interface OnPlayersLoadedListener {
  void onPlayersLoaded(int statusCode, PlayerBuffer buffer);
}
