package com.google.android.gms.games.achievement;

/** Stand-in for the listener of an achievement unlock or increment. */
public interface OnAchievementUpdatedListener {
  void onAchievementUpdated(int statusCode, String achievementId);
}
