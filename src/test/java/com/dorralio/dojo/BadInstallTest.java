/*
 * Checks that a boot whose engine libraries fail to load shows an error dialog, and that its close
 * button finishes the activity.
 */
package com.dorralio.dojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.dorralio.stubs.DojoRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Without the instrumentation that lets System.loadLibrary pass, the engine's libraries fail to load. */
@RunWith(DojoRunner.class)
public class BadInstallTest {
  @Test
  public void missingLibrariesShowDialogWhoseButtonFinishes() {
    CDAndroidBoot boot = Robolectric.buildActivity(CDAndroidBoot.class).setup().get();
    // Runs the queued work so the dialog exists before it is read.
    GameHarness.idle();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(boot.getString(R.string.bad_install_error), shadowOf(dialog).getMessage());
    Button close = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    assertEquals(boot.getString(R.string.bad_install_close), close.getText());
    close.performClick();
    // The click handler may post work, so the queue is drained again before isFinishing is
    // checked.
    GameHarness.idle();
    assertTrue(boot.isFinishing());
  }
}
