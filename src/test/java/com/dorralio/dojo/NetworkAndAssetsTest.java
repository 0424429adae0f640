/*
 * Checks CDAndroidBoot's cached network state and its asset calls. The connectivity helper
 * broadcasts CONNECTIVITY_ACTION and runs the main looper, so the activity's receiver can update
 * the cached value while the activity is resumed. Assets come back as AssetFileDescriptor objects.
 * They are read through the raw descriptor at the reported start offset and length.
 */
package com.dorralio.dojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class NetworkAndAssetsTest extends GameHarness {
  private void connectivity(boolean connected) {
    // EXTRA_NO_CONNECTIVITY is the inverse of connected.
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
    idle();
  }

  @Test
  public void networkStateMovesWithBroadcastsBetweenResumeAndPause() {
    ActivityController<CDAndroidBoot> controller = launch(null);
    CDAndroidBoot boot = controller.get();
    assertTrue(boot.cachedIsNetworkAvailable());
    connectivity(false);
    assertFalse(boot.cachedIsNetworkAvailable());
    connectivity(true);
    assertTrue(boot.cachedIsNetworkAvailable());
    controller.pause();
    connectivity(false);
    // While paused, the activity keeps its last value, true, despite the broadcast.
    assertTrue(boot.cachedIsNetworkAvailable());
  }

  @Test
  public void networkIsUnavailableWithoutPermissions() throws PackageManager.NameNotFoundException {
    PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
    // Reinstalling the app with no requested permissions makes the value false from launch.
    info.requestedPermissions = new String[0];
    info.requestedPermissionsFlags = new int[0];
    shadowOf(app.getPackageManager()).installPackage(info);
    assertFalse(launch(null).get().cachedIsNetworkAvailable());
  }

  @Test
  public void assetOpensWithItsDescriptorOffsetAndLengthAndMissingGivesNull() throws Exception {
    CDAndroidBoot boot = launch(null).get();
    AssetFileDescriptor asset = boot.assetOpen("dojo.dat");
    FileDescriptor fd = boot.assetGetFileDescriptor(asset);
    ByteBuffer content = ByteBuffer.allocate((int) boot.assetGetLength(asset));
    // The descriptor can cover more than the asset. The read therefore starts at the start offset
    // and stops when the buffer, sized to the asset length, is full.
    new FileInputStream(fd).getChannel().read(content, boot.assetGetStartOffset(asset));
    assertEquals("Dojo engine data\n", new String(content.array(), StandardCharsets.UTF_8));
    boot.assetClose(asset);
    // assetClose also closes the descriptor.
    assertFalse(fd.valid());
    assertNull(boot.assetOpen("missing.dat"));
  }
}
