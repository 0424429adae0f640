/*
 * Runs the app end to end as two tests, and NAME_ASCENDING puts launch before
 * launchWithoutLibraries. launch goes through the life cycle, input, EGL, assets and network, then
 * through each glue class in turn. Where the engine answers later, it blocks on EngineShadow.await
 * for the engine call that marks the end of a stage before taking the next step. The run's output
 * is the host lines interleaved with the engine's printed calls, so the order of steps decides
 * what is printed.
 */
package com.dorralio.dojo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dorralio.stubs.BillingStore;
import com.dorralio.stubs.DojoRunner;
import com.dorralio.stubs.EngineShadow;
import com.dorralio.stubs.GcmServer;
import com.dorralio.stubs.SurfaceViewShadow;
import com.google.android.gms.games.GameServer;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.localytics.android.LocalyticsSession;

import java.time.Duration;

import javax.microedition.khronos.egl.EGL10;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Robolectric hosts CDAndroidBoot with the engine stand-in, which prints each call it
 * gets as "engine: ...". The start then does the engine's part, calling what the engine calls and
 * creating each glue class with the activity, and plays the outside services (the GCM server, the
 * game server, the billing store); its own lines begin with "host:". A second launch, without the
 * instrumentation that lets the engine's libraries load, shows the bad-install dialog.
 */
@RunWith(DojoRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DojoStart {
  private static void host(String line) {
    System.out.println("host: " + line);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  @Config(instrumentedPackages = "com.dorralio.dojo")
  public void launch() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The gms and gsf packages are installed before launch so that the Play games and GCM glue
    // find their services.
    for (String pkg : new String[] {"com.google.android.gms", "com.google.android.gsf"}) {
      PackageInfo info = new PackageInfo();
      info.packageName = pkg;
      shadowOf(app.getPackageManager()).installPackage(info);
    }

    host("launching CDAndroidBoot with the deep link dojo://dojo/level/3");
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dojo://dojo/level/3"));
    // The deep link is the launch intent, and the activity is brought fully to the front.
    ActivityController<CDAndroidBoot> controller = Robolectric.buildActivity(CDAndroidBoot.class, link).create().start().resume().visible();
    CDAndroidBoot boot = controller.get();
    controller.windowFocusChanged(true);
    SurfaceViewShadow.WindowHolder window = ((SurfaceViewShadow) Shadow.extract(boot.getCurrentView())).getFakeSurfaceHolder();
    window.create(PixelFormat.RGBA_8888, 1280, 800);
    // The window gains focus and the surface is created at 1280×800. The run then waits for
    // lifeCycleEvent with first argument 13 before sending input.
    EngineShadow.await("lifeCycleEvent", 13, 1);

    host("a touch and a key");
    long now = SystemClock.uptimeMillis();
    // These go through the activity's normal dispatch, not the handler methods that InputTest
    // calls directly.
    boot.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 640f, 400f, 0));
    boot.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0));
    host("the game is relaunched with the deep link dojo://dojo/shop");
    // newIntent is delivered between a pause and a resume, which is how the shop link arrives.
    controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dojo://dojo/shop"))).resume();
    EngineShadow.await("lifeCycleEvent", 3, 2);

    // setLifeCycleTick returns the earlier setting, printed after "was".
    host("engine: setLifeCycleTick(true) was " + boot.setLifeCycleTick(true));
    EngineShadow.await("lifeCycleEvent", 11, 3);
    host("engine: setLifeCycleTick(false) was " + boot.setLifeCycleTick(false));
    // initializeEGL comes after the surface was created above.
    host("engine: initializeEGL() = " + boot.initializeEGL());
    host("engine: getEGLString(EGL_VENDOR) = " + boot.getEGLString(EGL10.EGL_VENDOR));
    boot.displayBackbuffer();
    Object shared = boot.createSharedEGLContext(null);
    host("engine: createSharedEGLContext(null) = " + shared);
    boot.unbindSharedEGLContext();
    // The private overload takes the shared object's own class, so it is reached by reflection
    // with that runtime class.
    ReflectionHelpers.callInstanceMethod(boot, "destroySharedEGLContext", ReflectionHelpers.ClassParameter.from(shared.getClass(), shared));
    AssetFileDescriptor asset = boot.assetOpen("dojo.dat");
    host("engine: assetOpen(dojo.dat) offset " + boot.assetGetStartOffset(asset) + " length " + boot.assetGetLength(asset) + " fd valid " + boot.assetGetFileDescriptor(asset).valid());
    boot.assetClose(asset);
    host("engine: assetOpen(missing.dat) = " + boot.assetOpen("missing.dat"));
    host("engine: cachedIsNetworkAvailable() = " + boot.cachedIsNetworkAvailable());

    host("GCM");
    CDGoogleCloudMessagingGlue gcm = new CDGoogleCloudMessagingGlue();
    gcm.onCreate(boot, null);
    // onCreate started the REGISTER service, which is read back to print its action and sender.
    Intent register = shadowOf(app).getNextStartedService();
    host("GCM service got " + register.getAction() + " from sender " + register.getStringExtra("sender") + "; supportsGCM " + gcm.supportsGCM());
    // The server's registration and a message are sent. The message posts the notification read on
    // the next lines.
    GcmServer.send(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "APA91b-dojo-device"));
    GcmServer.send(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Your dojo awaits!"));
    Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    host("notification posted: " + shadowOf(posted).getContentText() + ", opens " + shadowOf(posted.contentIntent).getSavedIntent().getComponent().getShortClassName());
    gcm.onDestroy();

    host("Play games");
    GameServer.achievements.add(new Achievement("ach.first_win", "First win", 0));
    GameServer.achievements.add(new Achievement("ach.hundred_wins", "A hundred wins", 100));
    GameServer.invitablePlayers.add(new Player("player-2", "Friend Two", Uri.parse("https://example.invalid/icon.png"), null));
    CDGooglePlusGlue plus = new CDGooglePlusGlue();
    plus.onCreate(boot, null);
    plus.initGlue();
    plus.onStart();
    // idle lets the silent sign-in connect before the loads are requested.
    idle();
    plus.loadAchievements(false);
    plus.unlockAchievement("ach.first_win");
    plus.incrementAchievement("ach.hundred_wins", 10);
    plus.submitLeaderboardScore("lb.high_scores", 12345);
    plus.loadInvitablePlayers();
    idle();
    host("game server scores " + GameServer.scores);
    plus.showAchievements();
    plus.showLeaderboards();
    plus.showLeaderboard("lb.high_scores");
    // Started activities are read until none is left, printing each action.
    for (Intent screen; (screen = shadowOf(boot).getNextStartedActivity()) != null; ) {
      host("screen started: " + screen.getAction());
    }
    plus.signOut();
    idle();
    // Each of signOut and signIn is followed by idle so that its result reaches the engine before
    // the next step.
    plus.signIn(false);
    idle();
    plus.onStop();
    idle();

    host("billing");
    // The store is installed and stocked before the glue is created, so initGlue finds it.
    BillingStore store = BillingStore.install(app);
    store.addItem("dojo.gems", "Gems", "A pouch of 100 gems", "$0.99");
    store.addItem("dojo.unlock", "Full game", "Unlocks every level", "$4.99");
    CDGooglePurchaseGlue billing = new CDGooglePurchaseGlue();
    billing.onCreate(boot, null);
    billing.initGlue();
    idle();
    host("canMakePurchase " + billing.canMakePurchase());
    billing.addKnownSKU("dojo.gems");
    billing.addKnownSKU("dojo.unlock");
    billing.requestItemList();
    // The item list arrives later, so the run waits for deliverBoolean with first argument 9
    // before iterating.
    EngineShadow.await("deliverBoolean", 9, 1);
    billing.iterateItemList();
    host("startTransaction = " + billing.startTransaction("dojo.unlock", "7"));
    store.answerPurchase(boot);
    EngineShadow.Call result = EngineShadow.await("onActivityResult", null, 1);
    // The store's purchase answer reaches the engine as onActivityResult. Its recorded arguments
    // are handed to the billing glue as the engine would.
    billing.onActivityResult((Activity) result.args[0], (Integer) result.args[1], (Integer) result.args[2], (Intent) result.args[3]);
    billing.requestEntitlements();
    // Entitlements are awaited the same way, on deliverBoolean 14.
    EngineShadow.await("deliverBoolean", 14, 1);
    billing.onDestroy();

    host("activity states forwarded for another activity");
    boot.activateState(boot, boot.ANDROID_MSG_ON_START, null);

    host("Localytics");
    CDLocalyticsGlue localytics = new CDLocalyticsGlue();
    localytics.onCreate(boot, null);
    localytics.addCustomDimension(0, "tier", "free");
    localytics.startSession("dojo-app-key");
    localytics.setCustomDimension(0, "paid");
    localytics.tagScreen("title");
    localytics.newMap();
    localytics.mapPut("level", "3");
    localytics.tagEventWithMap("level_start", 1);
    localytics.newPropertiesMap();
    localytics.mapPropertiesPut("platform", "android");
    localytics.tagEventWithMapAndProperties("level_end");
    localytics.setPlayerID("player-1");
    localytics.onPause();
    // onPause closes and uploads the session. onResume opens a record that stays in recorded.
    localytics.onResume();
    LocalyticsSession session = ReflectionHelpers.getField(localytics, "localyticsSession");
    for (String line : session.uploaded) {
      host("Localytics uploaded " + line);
    }
    host("Localytics recorded, not yet uploaded " + session.recorded);

    host("My2K");
    CDMy2KGlue my2k = new CDMy2KGlue();
    my2k.onCreate(boot, null, app.getFilesDir().getPath());
    // Two containers are made: one for callbacks, given a logonCallback value, and one for debug
    // info, which stays empty.
    int callbacks = my2k.createContainer();
    int debugInfo = my2k.createContainer();
    my2k.setContainerValue(callbacks, "logonCallback", "onLogon");
    host("container " + callbacks + " logonCallback = " + my2k.getContainerValue(callbacks, "logonCallback") + ", container " + debugInfo + " empty " + my2k.isContainerEmpty(debugInfo));
    my2k.initSSO(callbacks, debugInfo, 1, true, "dojo-client", "dojo-secret");
    my2k.setLocale("fr-FR");
    // The menu flow is signalled while logon runs, so it prints false.
    host("logged in " + my2k.isLoggedIn() + "; SignalLogonFlowStart " + my2k.SignalLogonFlowStart(0) + ", while busy SignalMenuFlowStart " + my2k.SignalMenuFlowStart(0));
    // One second of looper time finishes each flow before the next line.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    host("logged in " + my2k.isLoggedIn() + "; SignalLoadStrings with auto logon " + my2k.SignalLoadStrings(true, false, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    host("SignalLogoffFlowStart " + my2k.SignalLogoffFlowStart());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    host("logged in " + my2k.isLoggedIn());
    my2k.onDestroy();
    // The debug container is deleted only after onDestroy.
    my2k.deleteContainer(debugInfo);

    host("pause, stop and destroy");
    controller.pause().stop();
    // The run waits for lifeCycleEvent with first argument 5 after pause and stop, before
    // destroying the activity.
    EngineShadow.await("lifeCycleEvent", 5, 1);
    try {
      controller.destroy();
    } catch (SecurityException e) {
      host("the process ended: " + e.getMessage());
    }
  }

  @Test
  public void launchWithoutLibraries() {
    host("launching CDAndroidBoot where the engine's libraries do not load");
    // This test has no instrumentedPackages, so the libraries fail to load and setup leads to a
    // dialog.
    CDAndroidBoot boot = Robolectric.buildActivity(CDAndroidBoot.class).setup().get();
    idle();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    host("dialog: " + shadowOf(dialog).getMessage() + " [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
    // After the click and idle, the activity's finishing state is printed.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    host("after the button the activity is finishing: " + boot.isFinishing());
  }
}
