/*
 * Checks CDGooglePlusGlue against GameServer and GooglePlayServicesUtil. Their static state is
 * reset in services() before the activity launches with the gms package installed. started() runs
 * onCreate, initGlue, onStart and then the looper, so a test begins connected unless a connect
 * failure was queued. nextConnectFailure makes the next connect fail, with or without a
 * PendingIntent resolution. A resolution is started as an intent sender with RESOLVE, and the
 * glue's onActivityResult then completes or cancels it. Results reach the engine as deliver calls
 * told apart by first argument. The silent sign-in flag lives in shared preferences.
 */
package com.dorralio.dojo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.GameServer;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PlayGamesTest extends GameHarness {
  /**
   * This is the request code expected on the resolution's intent sender, and it is passed back to
   * onActivityResult.
   */
  private static final int RESOLVE = 6293022;
  private CDAndroidBoot boot;
  private CDGooglePlusGlue glue;

  @Before
  public void services() {
    // GameServer's state is static, so it is emptied before each test.
    GameServer.achievements.clear();
    GameServer.invitablePlayers.clear();
    GameServer.scores.clear();
    GameServer.nextConnectFailure = null;
    // SUCCESS keeps the services check from reporting an error. One test switches this to
    // INTERNAL_ERROR.
    GooglePlayServicesUtil.brokenServicesError = ConnectionResult.SUCCESS;
    installPackage("com.google.android.gms");
    boot = launch(null).get();
    glue = started();
  }

  private CDGooglePlusGlue started() {
    CDGooglePlusGlue plus = new CDGooglePlusGlue();
    plus.onCreate(boot, null);
    plus.initGlue();
    plus.onStart();
    idle();
    return plus;
  }

  private boolean silentAllowed() {
    SharedPreferences prefs = boot.getSharedPreferences("DorraLio", 0);
    // The value is false when the key was never written.
    return prefs.getBoolean("DorraLio_GooglePlus_Silent", false);
  }

  private void failNextConnect(boolean resolvable) {
    PendingIntent resolution = PendingIntent.getActivity(app, 0, new Intent("sign-in"), PendingIntent.FLAG_IMMUTABLE);
    // A failure without a resolution can only be reported. With one, the glue can start the
    // sign-in screen.
    GameServer.nextConnectFailure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolvable ? resolution : null);
  }

  @Test
  public void signInConnectsSilentlyDeliversPlayerAndStopDisconnects() {
    // The silent connect made in started() sets the flag.
    assertTrue(silentAllowed());
    Bundle player = (Bundle) arg("deliverObject", 37, 1).get(0);
    assertEquals("Player One", player.getString("displayName"));
    assertEquals("player-1", player.getString("playerId"));
    // A player with no icon gets no iconImageURL key.
    assertFalse(player.containsKey("iconImageURL"));
    glue.onStop();
    idle();
    // onStop disconnects and reports it as deliverBoolean 38.
    assertEquals(asList("deliverObject 37", "deliverBoolean 38"), names());
  }

  @Test
  public void failureWithoutResolutionTellsEngineAndBlocksSignIn() {
    glue.onStop();
    failNextConnect(false);
    glue.onStart();
    idle();
    // The unresolvable failure reaches the engine once, as deliverString 39. After that, signIn
    // refuses to start.
    assertEquals(1, arg("deliverString", 39, 1).size());
    assertFalse(glue.signIn(false));
  }

  @Test
  public void resolutionOkConnectsAndCancelTurnsSilentLoginsOff() {
    glue.onStop();
    failNextConnect(true);
    glue.onStart();
    idle();
    assertEquals(RESOLVE, shadowOf(boot).getLastIntentSenderRequest().requestCode);
    glue.onActivityResult(boot, RESOLVE, Activity.RESULT_OK, null);
    idle();
    // RESULT_OK reconnects, which produces a second player delivery.
    assertEquals(2, arg("deliverObject", 37, 1).size());

    glue.onStop();
    failNextConnect(true);
    assertTrue(glue.signIn(true));
    idle();
    glue.onActivityResult(boot, RESOLVE, Activity.RESULT_CANCELED, null);
    // Cancelling the resolution reports deliverBoolean 51 true and stores that silent logins are
    // off.
    assertEquals(asList(true), arg("deliverBoolean", 51, 1));
    assertFalse(silentAllowed());

    CDGooglePlusGlue later = started();
    // A fresh glue reads the stored flag and does not connect on start.
    assertFalse(later.isConnecting() || later.isConnected());
    assertFalse(later.signIn(true));
    // signIn(true) is refused while silent logins are off. signIn(false) connects and turns them
    // back on.
    assertTrue(later.signIn(false));
    idle();
    assertTrue(later.isConnected() && silentAllowed());
  }

  @Test
  public void withoutServicesErrorDialogShowsAndNothingConnects() {
    // Without the gms package, the services check fails and shows an error dialog.
    shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
    CDGooglePlusGlue none = started();
    assertNotNull(ShadowDialog.getLatestDialog());
    assertFalse(none.signIn(false));
    none.loadInvitablePlayers();
    none.signOut();
    idle();
    // loadInvitablePlayers still reports false as deliverBoolean 44. signOut reports nothing
    // because nothing was connected.
    assertEquals(asList(false), arg("deliverBoolean", 44, 1));
    assertTrue(arg("deliverBoolean", 50, 1).isEmpty());
    GooglePlayServicesUtil.brokenServicesError = ConnectionResult.INTERNAL_ERROR;
    assertFalse("an error with no dialog", started().signIn(false));
  }

  @Test
  public void signOutTellsEngineOnlyWhenConnected() {
    glue.signOut();
    idle();
    glue.signOut();
    idle();
    // Only the first signOut, made while connected, reports deliverBoolean 50.
    assertEquals(asList(true), arg("deliverBoolean", 50, 1));
  }

  @Test
  public void achievementsLoadUnlockIncrementAndShow() {
    GameServer.achievements.add(new Achievement("first", "First win", 0));
    GameServer.achievements.add(new Achievement("hundred", "A hundred wins", 100));
    glue.loadAchievements(false);
    glue.unlockAchievement("first");
    glue.incrementAchievement("hundred", 10);
    glue.showAchievements();
    idle();
    List<Object> loaded = arg("deliverObject", 40, 1);
    // totalSteps is set only for the incremental achievement, the one with 100 steps.
    assertFalse(((Bundle) loaded.get(0)).containsKey("totalSteps"));
    assertEquals(100, ((Bundle) loaded.get(1)).getInt("totalSteps"));
    // A single deliverLong 41 with 0 follows the two achievement bundles.
    assertEquals(asList(0L), arg("deliverLong", 41, 1));
    // The unlock and the increment each report their id as deliverString 42.
    assertEquals(asList("first", "hundred"), arg("deliverString", 42, 1));
    assertEquals(Achievement.STATE_UNLOCKED, GameServer.achievements.get(0).getState());
    assertEquals(10, GameServer.achievements.get(1).getCurrentSteps());
    assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(boot).getNextStartedActivityForResult().intent.getAction());
  }

  @Test
  public void leaderboardScoresReachServerAndScreensShow() {
    glue.submitLeaderboardScore("board", 120);
    glue.showLeaderboards();
    glue.showLeaderboard("board");
    idle();
    assertEquals(Long.valueOf(120), GameServer.scores.get("board"));
    assertEquals("board", shadowOf(boot).getNextStartedActivity().getStringExtra("leaderboardId"));
    assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shadowOf(boot).getNextStartedActivity().getAction());
  }

  @Test
  public void invitablePlayersAreDeliveredUpTo25ThenDone() {
    for (int i = 0; i < 30; i++) {
      GameServer.invitablePlayers.add(new Player("p" + i, "Friend " + i, Uri.parse("https://example.invalid/" + i), null));
    }
    glue.loadInvitablePlayers();
    idle();
    List<Object> players = arg("deliverObject", 43, 1);
    // Of 30 players only 25 are delivered. The done report, deliverBoolean 44 true, is the last
    // engine call.
    assertEquals(25, players.size());
    assertEquals("https://example.invalid/0", ((Bundle) players.get(0)).getString("iconImageURL"));
    assertEquals(asList(true), arg("deliverBoolean", 44, 1));
    assertEquals("deliverBoolean 44", names().get(names().size() - 1));
    GameServer.nextPlayersLoadStatus = GamesClient.STATUS_NETWORK_ERROR_NO_DATA;
    glue.loadInvitablePlayers();
    idle();
    // A load that fails with a network error reports deliverBoolean 44 false.
    assertEquals(asList(true, false), arg("deliverBoolean", 44, 1));
  }
}
