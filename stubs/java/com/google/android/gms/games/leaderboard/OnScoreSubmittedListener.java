package com.google.android.gms.games.leaderboard;

/** Stand-in for the listener of a score submission. */
public interface OnScoreSubmittedListener {
  void onScoreSubmitted(int statusCode, SubmitScoreResult result);
}
