/*
 * Unlike the real class, it has no getters.
 */
package com.google.android.gms.games.leaderboard;

/** Stand-in for the result of a score submission. */
public final class SubmitScoreResult {
  private final int mStatusCode;
  private final String mLeaderboardId;
  private final long mScore;

  public SubmitScoreResult(int statusCode, String leaderboardId, long score) {
    mStatusCode = statusCode;
    mLeaderboardId = leaderboardId;
    mScore = score;
  }

  @Override
  public String toString() {
    return "SubmitScoreResult{statusCode=" + mStatusCode + ", leaderboardId=" + mLeaderboardId + ", score=" + mScore + "}";
  }
}
