package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM client library's intent service: turns REGISTRATION and RECEIVE intents into
 * the callbacks below, storing the registration id; a recoverable error registers again.
 */
public abstract class GCMBaseIntentService extends IntentService {
  protected GCMBaseIntentService() {
    super("GCMIntentService");
  }

  protected String[] getSenderIds(Context context) {
    throw new IllegalStateException("sender id(s) not set");
  }

  protected abstract void onRegistered(Context context, String registrationId);

  protected abstract void onUnregistered(Context context, String registrationId);

  protected abstract void onMessage(Context context, Intent intent);

  protected abstract void onError(Context context, String errorId);

  protected void onDeletedMessages(Context context, int total) {
  }

  /** Returns whether to register again. */
  protected boolean onRecoverableError(Context context, String errorId) {
    return true;
  }

  @Override
  protected final void onHandleIntent(Intent intent) {
    Context context = getApplicationContext();
    String action = intent.getAction();
    if (GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
      String regId = intent.getStringExtra(GCMConstants.EXTRA_REGISTRATION_ID);
      String error = intent.getStringExtra(GCMConstants.EXTRA_ERROR);
      if (regId != null) {
        GCMRegistrar.setRegistrationId(context, regId);
        onRegistered(context, regId);
      } else if (intent.getStringExtra(GCMConstants.EXTRA_UNREGISTERED) != null) {
        String oldId = GCMRegistrar.getRegistrationId(context);
        GCMRegistrar.setRegistrationId(context, "");
        onUnregistered(context, oldId);
      } else if (GCMConstants.ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
        if (onRecoverableError(context, error)) {
          // Registers again at once in this stub, where the GCM library schedules the retry later
          // with exponential backoff.
          GCMRegistrar.register(context, getSenderIds(context));
        }
      } else {
        onError(context, error);
      }
    } else if (GCMConstants.INTENT_FROM_GCM_MESSAGE.equals(action)) {
      if (GCMConstants.VALUE_DELETED_MESSAGES.equals(intent.getStringExtra(GCMConstants.EXTRA_SPECIAL_MESSAGE))) {
        String total = intent.getStringExtra(GCMConstants.EXTRA_TOTAL_DELETED);
        onDeletedMessages(context, total == null ? 0 : Integer.parseInt(total));
      } else {
        onMessage(context, intent);
      }
    }
  }
}
