package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Stand-in for Google Play services' client interface and its connection callbacks.
 */
public interface GooglePlayServicesClient {
  void connect();

  void disconnect();

  boolean isConnected();

  boolean isConnecting();

  interface ConnectionCallbacks {
    void onConnected(Bundle connectionHint);

    void onDisconnected();
  }

  interface OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
  }
}
