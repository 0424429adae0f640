package com.dorralio.dojo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.OnPlayersLoadedListener;
import com.google.android.gms.games.OnSignOutCompleteListener;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementUpdatedListener;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;
import com.google.android.gms.games.leaderboard.OnScoreSubmittedListener;
import com.google.android.gms.games.leaderboard.SubmitScoreResult;

/**
 * Bridges Google Play games sign-in, achievements and leaderboards to native code through fixed
 * numeric delivery codes. Order: onCreate sets the activity and the silent-login flag, initGlue
 * creates the client, then onStart connects.
 */
public class CDGooglePlusGlue implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
  private final static String TAG = "DorraLio";
  
  /**
   * Persisted flag: true lets onStart and error recovery connect without the user asking; it is
   * set to false when the user cancels sign-in.
   */
  private final static String ALLOW_SILENT  = "DorraLio_GooglePlus_Silent";
  
  /**
   * These must differ from other request codes the activity uses. onActivityResult handles only
   * REQUEST_CODE_RESOLVE_ERR; results for REQUEST_CODE_GPLUS_INTENT are ignored.
   */
  private final static int REQUEST_CODE_RESOLVE_ERR = 6293022;
  private final static int REQUEST_CODE_GPLUS_INTENT = 6293023;
  
  private Activity mActivity = null;
  private GamesClient mGamesClient = null;
  private boolean mAllowSilentLogins = true;

  /**
   * Last connection failure; null means none is pending, which lets signIn connect directly
   * instead of starting a resolution.
   */
  private ConnectionResult mConnectionResult;
  
  public void onCreate(Activity act, Bundle savedInstanceState) {
    Log.d(TAG, "CDGooglePlusGlue.onCreate()");
    mActivity = act;
    
    // Figure out if we're allowing silent logins or not, first.
    //
    SharedPreferences GPlusSettings = mActivity.getSharedPreferences("DorraLio", Context.MODE_PRIVATE);
    
    // On first run, default to allowing silent logins and persist it, so the key exists from then
    // on.
    if(GPlusSettings.contains(ALLOW_SILENT)) {
      mAllowSilentLogins = GPlusSettings.getBoolean(ALLOW_SILENT, true);
    } else {
      mAllowSilentLogins = true;
      
      // Store the preference in persistent storage...
      //
      SharedPreferences.Editor e = GPlusSettings.edit();
      e.putBoolean(ALLOW_SILENT, mAllowSilentLogins);
      e.commit();
    }
  }
  
  public void onStart() {
    Log.d(TAG, "CDGooglePlusGlue.onStart()");
    
    // mGamesClient stays null until initGlue finds Play services available, so nothing happens
    // before that.
    if(mGamesClient != null && mAllowSilentLogins) {
      // Only connect automatically while silent logins are allowed; the flag is cleared
      // when the user cancels the Google+ sign-in.
      //
      mGamesClient.connect();
    }
  }
  
  public void onStop() {
    Log.d(TAG, "CDGooglePlusGlue.onStop()");
    
    // Terminate the connection with Google Play, first...
    //
    if(isConnected()) {
      mGamesClient.disconnect();
    }
  }
  
  /**
   * Only results for REQUEST_CODE_RESOLVE_ERR are handled here.
   */
  public void onActivityResult(Activity act, int requestCode, int responseCode, Intent intent) {
    if(requestCode == REQUEST_CODE_RESOLVE_ERR) {
      if(responseCode == Activity.RESULT_OK) {
        Log.d(TAG, "CDGooglePlusGlue.onActivityResult(): Connecting!");
          
        // The connection error was just resolved...
        //
        mConnectionResult = null;
        
        // Connect only while silent logins are allowed; otherwise a later signIn(false) connects.
        if(mGamesClient != null && mAllowSilentLogins) {
          mGamesClient.connect();
        }
      } else if(responseCode == Activity.RESULT_CANCELED) {
        // The user intentionally canceled, so let's back off calling connect() if we can.
        //
        Log.d(TAG, "CDGooglePlusGlue.onActivityResult(): Canceled Google+ login");
        
        // Save the "don't ask" flag out, first. It is cleared again by an explicit,
        // non-silent signIn().
        //
        SharedPreferences GPlusSettings = mActivity.getSharedPreferences("DorraLio", Context.MODE_PRIVATE);
        // Cleared before native code is told, so a signIn(true) it makes in response starts
        // nothing.
        mAllowSilentLogins = false;
        
        // Store the preference in persistent storage...
        //
        SharedPreferences.Editor e = GPlusSettings.edit();
        e.putBoolean(ALLOW_SILENT, mAllowSilentLogins);
        e.commit();
        
        // Tell native code that the Google+ sign-in was canceled.
        //
        CDAndroidNativeCalls.deliverBoolean(51, true);

        // Reset the connection result if required.
        //
        mConnectionResult = null;
      } else {
        // We should never get here...
        Log.e(TAG, "CDGooglePlusGlue.onActivityResult(): Unknown response code! responseCode = " + responseCode);
      }
    }
  }
  
  /**
   * Must run after onCreate and before onStart. mActivity must be a CDAndroidBoot, or the cast
   * below throws ClassCastException. Without Play services, mGamesClient stays null and the other
   * calls do nothing or return false.
   */
  public void initGlue() {
    Log.d(TAG, "CDGooglePlusGlue.initGlue()");
    
    // Make sure that the device can actually do Google Play services. If not, show
    // the error dialog for it.
    //
    int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
    if(errorCode == ConnectionResult.SUCCESS) {
      // Create the games client with the games and Google+ login scopes.
      //
      mGamesClient = new GamesClient.Builder(mActivity, this, this)
        .setScopes("https://www.googleapis.com/auth/games", "https://www.googleapis.com/auth/plus.login")
        .create();
      
      // Now, set up the view for popups...
      //
      CDAndroidBoot a = (CDAndroidBoot)mActivity;
      mGamesClient.setViewForPopups(a.getCurrentView());
    } else {
      // Display the error dialog...
      int dialogCallerID = 0;
      Dialog errorDlg = GooglePlayServicesUtil.getErrorDialog(errorCode, mActivity, dialogCallerID);
      if(errorDlg != null) {
        errorDlg.show();
      }
    }
  }
  
  /**
   * Returns true only when a connect, reconnect or resolution flow was started. A pending failure
   * with no resolution makes it return false until mConnectionResult is replaced or cleared.
   */
  public boolean signIn(boolean silent) {
    Log.d(TAG, "CDGooglePlusGlue.signIn(" + silent + ")");
    boolean allow = false;
    
    if((silent == false) && (mAllowSilentLogins == false)) {
      // Re-enable the "silent" state here since the user explicitly asked you to do a login.
      //
      SharedPreferences GPlusSettings = mActivity.getSharedPreferences("DorraLio", Context.MODE_PRIVATE);
      mAllowSilentLogins = true;
      
      // Store the preference in persistent storage...
      //
      SharedPreferences.Editor e = GPlusSettings.edit();
      e.putBoolean(ALLOW_SILENT, mAllowSilentLogins);
      e.commit();
    }
    
    // After the block above, silent false always passes; silent true passes only while silent
    // logins are allowed.
    if( (silent == false) || ((silent == true) && (mAllowSilentLogins == true)) )
    {
      if(mGamesClient != null)
      {
        if(mConnectionResult == null)
        {
          allow = true;
            
          if (mGamesClient.isConnected()) {
            // Reconnect when already connected, so onConnected runs again and native code gets the
            // player info anew.
            mGamesClient.reconnect();
          } else {
            mGamesClient.connect();
          }
        }
        else if (mConnectionResult.hasResolution())
        {
          allow = true;
          
          // Start the resolution flow for the last connection error.
          //
          try {
            mConnectionResult.startResolutionForResult(mActivity, REQUEST_CODE_RESOLVE_ERR);
          } catch (IntentSender.SendIntentException e) {
            // The resolution couldn't start, so drop the failure and try a plain connect instead.
            mConnectionResult = null;
            
            mGamesClient.connect();
          }
        }
      }
    }
    
    return allow;
  }
  
  public void signOut() {
    Log.d(TAG, "CDGooglePlusGlue.signOut()");
    
    // Native code hears back (50) only when a connected client completes sign-out; nothing is sent
    // when not connected.
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(isConnected()) {
          mGamesClient.signOut(new OnSignOutCompleteListener() {
            @Override
            public void onSignOutComplete() {
              CDAndroidNativeCalls.deliverBoolean(50, true);
            }
          });
        }
      }
    });
  }
  
  public int isGooglePlayServicesAvailable() {
    // Stays SERVICE_INVALID when onCreate hasn't set the activity yet.
    int retVal = ConnectionResult.SERVICE_INVALID;
    
    if(mActivity !=  null) {
      retVal = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
    }
    
    return retVal;
  }
  
  public boolean isConnected() {
    boolean retVal = false;
    
    if(mGamesClient != null) {
      retVal = mGamesClient.isConnected();
    }
    
    return retVal;
  }
  
  public boolean isConnecting() {
    boolean retVal = false;
    
    if(mGamesClient != null) {
      retVal = mGamesClient.isConnecting();
    }
    
    return retVal;
  }
  
  
  /**
   * Always returns a Bundle, empty for a null player. The image URL keys are present only when the
   * matching has* flag is true.
   */
  public Bundle bundlePlayerInfo(Player player) {
    Bundle playerInfo = new Bundle();
    
    if(player != null) {
      // Start getting data out of the Player reference...
      //
      playerInfo.putString("displayName", player.getDisplayName());
      playerInfo.putString("playerId", player.getPlayerId());
      playerInfo.putBoolean("hasIconImage", player.hasIconImage());
      
      if(player.hasIconImage()) {
        playerInfo.putString("iconImageURL", player.getIconImageUri().toString());
      }
      
      playerInfo.putBoolean("hasHiResImage", player.hasHiResImage());
      
      if(player.hasHiResImage()) {
        playerInfo.putString("hiResImageURL", player.getHiResImageUri().toString());
      }
    }
    
    return playerInfo;
  }
  
  /**
   * Delivers one Bundle per achievement (40) on success, then the status code (41) whether or not
   * the load succeeded.
   */
  public void loadAchievements(boolean forceReload) {
    if(isConnected()) {
      mGamesClient.loadAchievements(new OnAchievementsLoadedListener() {
        @Override
        public void onAchievementsLoaded(int statusCode, AchievementBuffer achievementBuffer) {
          if(statusCode == GamesClient.STATUS_OK) {
            int numAchievements = achievementBuffer.getCount();
            
            // Go through each achievement, and pass back to the caller a Bundle filled with
            // information about the achievements themselves.
            //
            for(int i=0; i<numAchievements; i++) {
              Achievement ach = achievementBuffer.get(i);
              
              if(ach != null) {
                Bundle achievementInfo = new Bundle();
                
                achievementInfo.putString("name", ach.getName());
                achievementInfo.putString("id", ach.getAchievementId());
                achievementInfo.putInt("state", ach.getState());
                achievementInfo.putInt("type", ach.getType());
                
                // Step counts are added only for incremental achievements, so these keys are
                // absent otherwise.
                if(ach.getType() == Achievement.TYPE_INCREMENTAL) {
                  achievementInfo.putInt("currentSteps", ach.getCurrentSteps());
                  achievementInfo.putInt("totalSteps", ach.getTotalSteps());
                }
                
                // Call back to the caller about each achievement that we're returning
                // to the caller...
                //
                CDAndroidNativeCalls.deliverObject(40,  achievementInfo);
              }
            }
          }
          
          CDAndroidNativeCalls.deliverLong(41, statusCode);
          // Closed only after every entry has been copied into a Bundle.
          achievementBuffer.close();
        }
      }, forceReload);
    }
  }
  
  /**
   * Nothing is reported back, and the score is dropped when not connected.
   */
  public void submitLeaderboardScore(final String leaderboardId, final long score) {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(isConnected()) {
          mGamesClient.submitScoreImmediate(new OnScoreSubmittedListener() {
            @Override
            public void onScoreSubmitted(int statusCode, SubmitScoreResult result) {
              // Noop...
            }
          }, leaderboardId, score);
        }
      }
    });
  }
  
  /**
   * Increment and unlock both report through code 42 with the achievement ID, whatever the status
   * code; nothing is sent when not connected.
   */
  public void incrementAchievement(final String achievementId, final int numSteps) {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(isConnected()) {
          mGamesClient.incrementAchievementImmediate(new OnAchievementUpdatedListener() {
            @Override
            public void onAchievementUpdated(int statusCode, String achievementId) {
              // Call back and let the caller know about the achievement that was just updated...
              //
              CDAndroidNativeCalls.deliverString(42, achievementId);
            }
          }, achievementId, numSteps);
        }
      }
    });
  }
  
  public void unlockAchievement(final String achievementId) {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(isConnected()) {
          mGamesClient.unlockAchievementImmediate(new OnAchievementUpdatedListener() {
            @Override
            public void onAchievementUpdated(int statusCode, String achievementId) {
              // Call back and let the caller know about the achievement that we just sent a completed status for...
              //
              CDAndroidNativeCalls.deliverString(42, achievementId);
            }
          }, achievementId);
        }
      }
    });
  }
  
  public void showLeaderboards() {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(isConnected()) {
          final Intent intent = mGamesClient.getAllLeaderboardsIntent();
          
          mActivity.startActivityForResult(intent, REQUEST_CODE_GPLUS_INTENT);
        }
      }
    });
  }
  
  public void showLeaderboard(final String leaderboardId) {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(isConnected()) {
          final Intent intent = mGamesClient.getLeaderboardIntent(leaderboardId);
          
          mActivity.startActivityForResult(intent, REQUEST_CODE_GPLUS_INTENT);
        }
      }
    });
  }
  
  public void showAchievements() {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(isConnected()) {
          final Intent intent = mGamesClient.getAchievementsIntent();
          
          mActivity.startActivityForResult(intent, REQUEST_CODE_GPLUS_INTENT);
        }
      }
    });
  }
  
  /**
   * Code 44 carries false when not connected or the load fails, and true after a successful load has
   * delivered every player (43). At most 25 players are requested.
   */
  public void loadInvitablePlayers() {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(isConnected()) {
          mGamesClient.loadInvitablePlayers(new MyPlayersLoadedListener(), 25, false);
        } else  {
          CDAndroidNativeCalls.deliverBoolean(44, false);
        }
      }
    });
  }
  
  private class MyPlayersLoadedListener implements OnPlayersLoadedListener {
    @Override
    public void onPlayersLoaded(int statusCode, PlayerBuffer playerBuffer) {
      if(statusCode == GamesClient.STATUS_OK) {
        for(Player player : playerBuffer) {
          Bundle playerInfo = bundlePlayerInfo(player);
          
          // Native code gets a Bundle copy of each player, not the Player itself.
          //
          CDAndroidNativeCalls.deliverObject(43, playerInfo);
        }
      
        // Closed after the loop, once each Player has been copied into a Bundle.
        playerBuffer.close();
        
        // Tell Native that we're done with the load process, as well...
        //
        CDAndroidNativeCalls.deliverBoolean(44, true);
      } else {
        playerBuffer.close();
        CDAndroidNativeCalls.deliverBoolean(44, false);
      }
    }
  }

  /**
   * A failure with a resolution starts it and waits for onActivityResult; only failures without
   * one reach native code (39). The result, even null, is stored so signIn knows whether to
   * connect or resolve.
   */
  @Override
  public void onConnectionFailed(ConnectionResult result) {
    if(result == null) {
      Log.e(TAG, "CDGooglePlusGlue.onConnectionFailed(null)");

      // We always make sure that a non-null description is passed in...
      //
      CDAndroidNativeCalls.deliverString(39, "");
    } else {
      Log.e(TAG, "CDGooglePlusGlue.onConnectionFailed(" + result.toString() + ")"); 
      
      if(result.hasResolution()) {
        try {
          // Handle invalid accounts - go fix the account and come back...
          //
          result.startResolutionForResult(mActivity, REQUEST_CODE_RESOLVE_ERR);
        } catch (IntentSender.SendIntentException e) {
          // The resolution couldn't be started, so try connecting again...
          //
          if(mGamesClient != null && mAllowSilentLogins) {
            mGamesClient.connect();
          }
        }
      } else {
        // Call back to C++ so that the result code numeric value can be read...
        //
        CDAndroidNativeCalls.deliverString(39, result.toString());
      }
    }
    
    // Save the result we just got...
    //
    mConnectionResult = result;
  }

  @Override
  public void onConnected(Bundle connectionHint) {
    // bundlePlayerInfo turns a null current player into an empty Bundle, so native code always
    // gets an object.
    if(mGamesClient != null) {
      // Try to get the player ID here in case it comes in handy.
      //
      mGamesClient.getCurrentPlayerId();
      
      Log.d(TAG, "CDGooglePlusGlue.onConnected()");
      
      // Now, tell the world we're connected, including who it is...
      //
      CDAndroidNativeCalls.deliverObject(37, bundlePlayerInfo(mGamesClient.getCurrentPlayer()));
    }
  }

  @Override
  public void onDisconnected() {
    Log.d(TAG, "CDGooglePlusGlue.onDisconnected()");
    
    // Tell native code that we're disconnected.
    //
    CDAndroidNativeCalls.deliverBoolean(38, true);
  }
}
