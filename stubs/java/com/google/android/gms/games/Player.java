package com.google.android.gms.games;

import android.net.Uri;

/**
 * Stand-in for a Play games player: id, display name and optional icon and hi-res image.
 */
public class Player {
  private final String mPlayerId;
  private final String mDisplayName;
  private final Uri mIconImageUri;
  private final Uri mHiResImageUri;

  /**
   * A public constructor in this stub, whereas Play games' Player is an interface.
   */
  public Player(String playerId, String displayName, Uri iconImageUri, Uri hiResImageUri) {
    mPlayerId = playerId;
    mDisplayName = displayName;
    mIconImageUri = iconImageUri;
    mHiResImageUri = hiResImageUri;
  }

  public String getPlayerId() {
    return mPlayerId;
  }

  public String getDisplayName() {
    return mDisplayName;
  }

  public boolean hasIconImage() {
    return mIconImageUri != null;
  }

  public Uri getIconImageUri() {
    return mIconImageUri;
  }

  public boolean hasHiResImage() {
    return mHiResImageUri != null;
  }

  public Uri getHiResImageUri() {
    return mHiResImageUri;
  }
}
