package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementUpdatedListener;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;
import com.google.android.gms.games.leaderboard.OnScoreSubmittedListener;
import com.google.android.gms.games.leaderboard.SubmitScoreResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play games' client (not served by any registry). It connects as GameServer's player,
 * or fails with GameServer's next failure, and works on GameServer's data; every callback comes on
 * the main thread, as the real client's do.
 */
public final class GamesClient implements GooglePlayServicesClient {
  public static final int STATUS_OK = 0;
  public static final int STATUS_NETWORK_ERROR_NO_DATA = 4;
  public static final int STATUS_ACHIEVEMENT_UNKNOWN = 3001;
  public static final int STATUS_ACHIEVEMENT_NOT_INCREMENTAL = 3002;

  private final Handler mHandler = new Handler(Looper.getMainLooper());
  private final ConnectionCallbacks mCallbacks;
  private final OnConnectionFailedListener mFailedListener;
  private boolean mConnected = false;
  private boolean mConnecting = false;
  private View mViewForPopups = null;

  public static final class Builder {
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;

    public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
      mCallbacks = callbacks;
      mFailedListener = failedListener;
    }

    /**
     * Scopes are ignored in this stub, unlike the real builder, which requests them at sign-in.
     */
    public Builder setScopes(String... scopes) {
      return this;
    }

    public GamesClient create() {
      return new GamesClient(mCallbacks, mFailedListener);
    }
  }

  private GamesClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
    mCallbacks = callbacks;
    mFailedListener = failedListener;
  }

  /**
   * The view is only stored here, while the real client shows its popups over it.
   */
  public void setViewForPopups(View view) {
    mViewForPopups = view;
  }

  @Override
  public void connect() {
    if (mConnected || mConnecting) {
      return;
    }
    mConnecting = true;
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        mConnecting = false;
        ConnectionResult failure = GameServer.nextConnectFailure;
        GameServer.nextConnectFailure = null;
        if (failure != null) {
          mFailedListener.onConnectionFailed(failure);
        } else {
          mConnected = true;
          mCallbacks.onConnected(null);
        }
      }
    });
  }

  @Override
  public void disconnect() {
    if (mConnected) {
      mConnected = false;
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          mCallbacks.onDisconnected();
        }
      });
    }
  }

  public void reconnect() {
    disconnect();
    connect();
  }

  @Override
  public boolean isConnected() {
    return mConnected;
  }

  @Override
  public boolean isConnecting() {
    return mConnecting;
  }

  public void signOut(final OnSignOutCompleteListener listener) {
    mConnected = false;
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        listener.onSignOutComplete();
      }
    });
  }

  /**
   * Answers even when not connected in this stub, where the real client throws
   * IllegalStateException.
   */
  public String getCurrentPlayerId() {
    return GameServer.player.getPlayerId();
  }

  public Player getCurrentPlayer() {
    return GameServer.player;
  }

  /**
   * forceReload is ignored, and the status is always STATUS_OK in this stub.
   */
  public void loadAchievements(final OnAchievementsLoadedListener listener, boolean forceReload) {
    final AchievementBuffer buffer = new AchievementBuffer(new ArrayList<Achievement>(GameServer.achievements));
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        listener.onAchievementsLoaded(STATUS_OK, buffer);
      }
    });
  }

  public void unlockAchievementImmediate(OnAchievementUpdatedListener listener, String achievementId) {
    Achievement achievement = GameServer.findAchievement(achievementId);
    int status = STATUS_ACHIEVEMENT_UNKNOWN;
    if (achievement != null) {
      achievement.unlock();
      status = STATUS_OK;
    }
    postUpdated(listener, status, achievementId);
  }

  public void incrementAchievementImmediate(OnAchievementUpdatedListener listener, String achievementId, int numSteps) {
    Achievement achievement = GameServer.findAchievement(achievementId);
    int status = STATUS_ACHIEVEMENT_UNKNOWN;
    if (achievement != null && achievement.getType() != Achievement.TYPE_INCREMENTAL) {
      status = STATUS_ACHIEVEMENT_NOT_INCREMENTAL;
    } else if (achievement != null) {
      achievement.increment(numSteps);
      status = STATUS_OK;
    }
    postUpdated(listener, status, achievementId);
  }

  private void postUpdated(final OnAchievementUpdatedListener listener, final int status, final String achievementId) {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        listener.onAchievementUpdated(status, achievementId);
      }
    });
  }

  /** Keeps the best score of each leaderboard. */
  public void submitScoreImmediate(final OnScoreSubmittedListener listener, final String leaderboardId, final long score) {
    Long best = GameServer.scores.get(leaderboardId);
    // A higher score always wins here, whatever the leaderboard's order, and the result is always
    // STATUS_OK.
    if (best == null || score > best) {
      GameServer.scores.put(leaderboardId, score);
    }
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        listener.onScoreSubmitted(STATUS_OK, new SubmitScoreResult(STATUS_OK, leaderboardId, score));
      }
    });
  }

  public Intent getAchievementsIntent() {
    return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
  }

  public Intent getAllLeaderboardsIntent() {
    return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
  }

  public Intent getLeaderboardIntent(String leaderboardId) {
    return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboardId", leaderboardId);
  }

  /** Loads at most pageSize players, or none when GameServer's next players load fails. */
  public void loadInvitablePlayers(final OnPlayersLoadedListener listener, int pageSize, boolean forceReload) {
    final int status = GameServer.nextPlayersLoadStatus;
    GameServer.nextPlayersLoadStatus = STATUS_OK;
    List<Player> players = (status == STATUS_OK) ? GameServer.invitablePlayers : new ArrayList<Player>();
    final PlayerBuffer buffer = new PlayerBuffer(new ArrayList<Player>(players.subList(0, Math.min(pageSize, players.size()))));
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        listener.onPlayersLoaded(status, buffer);
      }
    });
  }
}
