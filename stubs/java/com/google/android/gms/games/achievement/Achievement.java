/*
 * Unlike the real class, which the games client updates, this stub unlocks and increments itself
 * and has no hidden state.
 */
package com.google.android.gms.games.achievement;

/**
 * Stand-in for a Play games achievement: standard, or incremental with current and total steps.
 */
public class Achievement {
  public static final int TYPE_STANDARD = 0;
  public static final int TYPE_INCREMENTAL = 1;
  public static final int STATE_UNLOCKED = 0;
  public static final int STATE_REVEALED = 1;

  private final String mAchievementId;
  private final String mName;
  private final int mTotalSteps;
  private int mCurrentSteps = 0;
  private int mState = STATE_REVEALED;

  /** totalSteps 0 makes a standard achievement. */
  public Achievement(String achievementId, String name, int totalSteps) {
    mAchievementId = achievementId;
    mName = name;
    mTotalSteps = totalSteps;
  }

  public String getAchievementId() {
    return mAchievementId;
  }

  public String getName() {
    return mName;
  }

  public int getType() {
    return (mTotalSteps > 0) ? TYPE_INCREMENTAL : TYPE_STANDARD;
  }

  public int getState() {
    return mState;
  }

  public int getCurrentSteps() {
    return mCurrentSteps;
  }

  public int getTotalSteps() {
    return mTotalSteps;
  }

  public void unlock() {
    mState = STATE_UNLOCKED;
    mCurrentSteps = mTotalSteps;
  }

  public void increment(int numSteps) {
    mCurrentSteps = Math.min(mTotalSteps, mCurrentSteps + numSteps);
    if (mCurrentSteps == mTotalSteps) {
      mState = STATE_UNLOCKED;
    }
  }
}
