package com.my2k.kandoui;

import android.app.Activity;

import com.my2k.kando.KandoJava;

/**
 * Stand-in for My2K's sign-on UI wrapper (not served by any registry): it makes the KandoJava that
 * runs the sign-on flows.
 */
public final class KandoUI {
  private final KandoJava mKandoJava;
  public boolean initialized = true;

  public KandoUI(Activity activity, KandoJava.DebugCallback debugCallback, int debugLevel) {
    mKandoJava = new KandoJava(debugCallback);
  }

  public KandoJava getKandoJava() {
    return mKandoJava;
  }

  public void KandoUIDeInit() {
    initialized = false;
  }
}
