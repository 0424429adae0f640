package com.google.android.gms.games;

/** Stand-in for the listener of a sign-out. */
public interface OnSignOutCompleteListener {
  void onSignOutComplete();
}
