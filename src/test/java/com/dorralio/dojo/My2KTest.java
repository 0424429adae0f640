/*
 * Checks CDMy2KGlue together with the KandoJava it holds in m_kandoAPI, which is the same object
 * its KandoUI returns. initSSO hands over two container handles, a server mode, a debug flag and
 * client credentials. Containers are int handles to key-value stores. A flow starts only while the
 * SSO is not busy and finishes as poll advances the main looper. Each finished flow is seen as a
 * deliverLong call with first argument 32.
 */
package com.dorralio.dojo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.my2k.kando.KandoJava;
import com.my2k.kandoui.KandoUI;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class My2KTest extends GameHarness {
  private CDMy2KGlue glue;
  private KandoJava sso;

  @Before
  public void create() {
    glue = new CDMy2KGlue();
    glue.onCreate(launch(null).get(), null, app.getFilesDir().getPath());
    sso = ReflectionHelpers.getField(glue, "m_kandoAPI");
  }

  private static void poll() {
    // Two seconds of looper time lets a started flow run to its end.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
  }

  @Test
  public void initPassesContainersClampedServerModeDebugAndClient() {
    assertSame(((KandoUI) ReflectionHelpers.getField(glue, "m_kandoUI")).getKandoJava(), sso);
    glue.initSSO(3, 4, 5, true, "client", "secret");
    // Server mode 5 is stored as 0.
    assertEquals(asList(3, 4, 0, true, "client", "secret"),
        asList(sso.callbacksContainer, sso.debugInfoContainer, sso.serverMode, sso.debugMode, sso.clientId, sso.secret));
    // Mode 3 is kept, while -1 below is also stored as 0.
    glue.initSSO(3, 4, 3, false, "client", "secret");
    assertEquals(3, sso.serverMode);
    glue.initSSO(3, 4, -1, false, "client", "secret");
    assertEquals(0, sso.serverMode);
    assertFalse(glue.isLoggedIn());
    glue.setLocale("fr-FR");
    glue.setLocale(null);
    glue.SignalMenuFlowStart(0);
    // After setLocale(null), the menu flow leaves the locale at en-US.
    assertEquals("en-US", sso.locale);
  }

  @Test
  public void containersKeepValuesUntilDeleted() {
    int first = glue.createContainer();
    int second = glue.createContainer();
    glue.setContainerValue(first, "key", "value");
    assertEquals("value", glue.getContainerValue(first, "key"));
    assertTrue(glue.isContainerEmpty(second));
    assertFalse(glue.isContainerEmpty(first));
    glue.deleteContainer(first);
    // A deleted handle reads as empty with no values, not as an error.
    assertNull(glue.getContainerValue(first, "key"));
    assertTrue(glue.isContainerEmpty(first));
  }

  @Test
  public void flowsAreAcceptedWhenIdleAndPolledToTheirEnd() {
    assertTrue(glue.SignalLogonFlowStart(0));
    assertTrue(sso.isSSOBusy());
    // While logon runs, every other Signal call must return false. Because || stops at the first
    // true, an overall false means none of them started.
    assertFalse(glue.SignalMenuFlowStart(0) || glue.SignalLogoffFlowStart() || glue.SignalAutoLogon(true, 0)
        || glue.SignalCreateAccountFlowStart(0) || glue.SignalLoadStrings(false, false, 0));
    poll();
    assertTrue(glue.isLoggedIn());
    assertTrue(glue.SignalLogoffFlowStart());
    poll();
    assertFalse(glue.isLoggedIn());
    assertTrue(glue.SignalCreateAccountFlowStart(0));
    poll();
    assertTrue(glue.SignalMenuFlowStart(0));
    poll();
    assertTrue(glue.isLoggedIn());
    // There are four finished flows, logon, logoff, create account and menu, and each is reported
    // with 0.
    assertEquals(asList(0L, 0L, 0L, 0L), arg("deliverLong", 32, 1));
  }

  @Test
  public void loadStringsChainsAutoLogonOnlyWhenTokensAreCached() {
    assertTrue(glue.SignalLoadStrings(true, false, 0));
    poll();
    // No tokens are cached yet, so only the load-strings flow reports, and no login follows.
    assertEquals(1, arg("deliverLong", 32, 1).size());
    assertFalse(glue.isLoggedIn());

    glue.SignalLogonFlowStart(0);
    poll();
    glue.SignalLoadStrings(false, false, 0);
    poll();
    // The logon flow and this load add one report each: 1 + 1 + 1 = 3.
    assertEquals(3, arg("deliverLong", 32, 1).size());
    glue.SignalLoadStrings(true, true, 0);
    poll();
    // With tokens cached, load strings chains an auto logon, adding two reports: 3 + 2 = 5.
    assertEquals(5, arg("deliverLong", 32, 1).size());
    assertFalse(sso.isSSOBusy());
    // With zero flow steps, the flows complete inside the call, so both reports arrive without a
    // poll.
    sso.flowSteps = 0;
    glue.SignalLoadStrings(true, false, 0);
    assertEquals("load strings, then one auto logon", 7, arg("deliverLong", 32, 1).size());
  }

  @Test
  public void destroyDeinitialisesUiAndSso() {
    glue.initSSO(1, 2, 0, false, "client", "secret");
    glue.onDestroy();
    // onDestroy clears the initialized flag of both the UI and the SSO.
    assertFalse(((KandoUI) ReflectionHelpers.getField(glue, "m_kandoUI")).initialized);
    assertFalse(sso.initialized);
  }
}
