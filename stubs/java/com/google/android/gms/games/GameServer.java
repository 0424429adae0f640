package com.google.android.gms.games;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.achievement.Achievement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play games server that GamesClient talks to (no part of Google's API): the
 * signed-in player, the achievements, the best score of each leaderboard and the invitable players,
 * held in memory. The start and the tests fill it, as the server's data would be.
 */
public final class GameServer {
  public static Player player = new Player("player-1", "Player One", null, null);
  public static final List<Achievement> achievements = new ArrayList<Achievement>();
  public static final Map<String, Long> scores = new HashMap<String, Long>();
  public static final List<Player> invitablePlayers = new ArrayList<Player>();
  /** When set, the next connect fails with it. */
  public static ConnectionResult nextConnectFailure = null;
  /** When not STATUS_OK, the next players load fails with it. */
  public static int nextPlayersLoadStatus = GamesClient.STATUS_OK;

  private GameServer() {
  }

  static Achievement findAchievement(String achievementId) {
    for (Achievement achievement : achievements) {
      if (achievement.getAchievementId().equals(achievementId)) {
        return achievement;
      }
    }
    return null;
  }
}
