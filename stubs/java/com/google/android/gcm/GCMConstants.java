package com.google.android.gcm;

/**
 * Stand-in for the GCM client library's constants: the intents and extras of the GCM protocol.
 */
public final class GCMConstants {
  public static final String INTENT_TO_GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTER";
  public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
  public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
  public static final String EXTRA_REGISTRATION_ID = "registration_id";
  public static final String EXTRA_UNREGISTERED = "unregistered";
  public static final String EXTRA_ERROR = "error";
  public static final String EXTRA_SPECIAL_MESSAGE = "message_type";
  public static final String VALUE_DELETED_MESSAGES = "deleted_messages";
  public static final String EXTRA_TOTAL_DELETED = "total_deleted";
  public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
  public static final String PERMISSION_GCM_INTENTS = "com.google.android.c2dm.permission.SEND";

  private GCMConstants() {
  }
}
