package com.my2k.kando;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for My2K's sign-on library (not served by any registry). Containers are real key/value
 * maps. A flow is accepted (6) when none is running; it then stays busy while SSODispatchHandler
 * answers 7 for each of its flowSteps steps, and ends with 0: a logon ends logged in with its tokens cached,
 * a logoff logged out. With debug mode on, each step is told to the debug callback.
 */
public final class KandoJava {
  public static final int SSO_ACCEPTED = 6;
  public static final int SSO_IN_PROGRESS = 7;
  public static final int SSO_BUSY = 5;
  public static final int SSO_DONE = 0;
  private static final int LOGON_CREATE_ACCOUNT = 4;

  public interface DebugCallback {
    void DebugInfoCallback(String str, String str1);
  }

  private final DebugCallback mDebugCallback;
  private final Map<Integer, Map<String, String>> mContainers = new HashMap<Integer, Map<String, String>>();
  private int mNextContainer = 1;

  public int callbacksContainer = 0;
  public int debugInfoContainer = 0;
  public int serverMode = 0;
  public boolean debugMode = false;
  public String clientId = null;
  public String secret = null;
  public String locale = null;
  public boolean initialized = false;
  /** The steps a flow takes before it ends; 0 ends it at its first dispatch. */
  public int flowSteps = 2;

  private boolean mLoggedIn = false;
  private boolean mTokensCached = false;
  private String mFlow = null;
  private int mStepsLeft = 0;

  public KandoJava(DebugCallback debugCallback) {
    mDebugCallback = debugCallback;
  }

  public void SSOInit(int cbContainer, int debugInfoCbContainer) {
    callbacksContainer = cbContainer;
    debugInfoContainer = debugInfoCbContainer;
    initialized = true;
  }

  public void SSODeinit() {
    initialized = false;
  }

  public void setSSOServerMode(int mode) {
    serverMode = mode;
  }

  public void setSSODebugMode(boolean debug) {
    debugMode = debug;
  }

  public void setSSOClientInfo(String clientID, String clientSecret) {
    clientId = clientID;
    secret = clientSecret;
  }

  public boolean isSSOLoggedIn() {
    return mLoggedIn;
  }

  public boolean areSSOLogonTokensCached() {
    return mTokensCached;
  }

  public boolean isSSOBusy() {
    return mFlow != null;
  }

  public int SSOLogon(int flags, String localeName, int kandoConfig) {
    return start(((flags & LOGON_CREATE_ACCOUNT) != 0) ? "createAccount" : "logon", localeName);
  }

  public int SSOMenu(int flags, String localeName, int kandoConfig) {
    return start("menu", localeName);
  }

  public int SSOLoadStrings(int flags, String localeName) {
    return start("loadStrings", localeName);
  }

  public int SSOLogoff(int flags) {
    return start("logoff", locale);
  }

  private int start(String flow, String localeName) {
    if (isSSOBusy()) {
      return SSO_BUSY;
    }
    mFlow = flow;
    mStepsLeft = flowSteps;
    locale = localeName;
    return SSO_ACCEPTED;
  }

  /** Runs one step of the current flow. */
  public int SSODispatchHandler(int maxMilliseconds) {
    if (mFlow == null) {
      return SSO_DONE;
    }
    if (debugMode) {
      mDebugCallback.DebugInfoCallback(mFlow, "steps left " + mStepsLeft);
    }
    if (mStepsLeft > 0) {
      mStepsLeft--;
      return SSO_IN_PROGRESS;
    }
    if (mFlow.equals("logon") || mFlow.equals("createAccount")) {
      mLoggedIn = true;
      mTokensCached = true;
    } else if (mFlow.equals("logoff")) {
      mLoggedIn = false;
      mTokensCached = false;
    }
    mFlow = null;
    return SSO_DONE;
  }

  public int CreateContainer() {
    int id = mNextContainer++;
    mContainers.put(id, new HashMap<String, String>());
    return id;
  }

  public void DeleteContainer(int containerID) {
    mContainers.remove(containerID);
  }

  public void SetContainerValue(int containerID, String key, String value) {
    Map<String, String> container = mContainers.get(containerID);
    if (container != null) {
      container.put(key, value);
    }
  }

  public String GetContainerValue(int containerID, String key) {
    Map<String, String> container = mContainers.get(containerID);
    return (container == null) ? null : container.get(key);
  }

  public boolean IsContainerEmpty(int containerID) {
    Map<String, String> container = mContainers.get(containerID);
    return (container == null) || container.isEmpty();
  }
}
