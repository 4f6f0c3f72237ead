package com.raldelia.identity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Store for this app's own published identity envelope.
 *
 * Backed by SharedPreferences (private, per-app).  RaldeliaIdentityProvider
 * reads from here when a sibling app queries it.
 *
 * Singleton shared by RaldeliaIdentityPlugin and RaldeliaIdentityProvider.
 */
public final class RaldeliaIdentityStore {

  private static final String PREFS_NAME   = "raldelia_identity_published";
  private static final String KEY_BLOB     = "blob";
  private static final String KEY_HAS_LINKED = "hasLinkedCredential";
  private static final String KEY_LAST_ACTIVE = "lastActiveAt";

  /**
   * Guarded by the synchronized getInstance.
   */
  private static RaldeliaIdentityStore sInstance;

  private final SharedPreferences prefs;

  private RaldeliaIdentityStore(Context context) {
    // Uses the application context, so the singleton does not keep the calling activity or
    // provider context alive.
    prefs = context.getApplicationContext()
      .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Only the first caller's context is used; later arguments are ignored.
   */
  public static synchronized RaldeliaIdentityStore getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new RaldeliaIdentityStore(context);
    }
    return sInstance;
  }

  public void write(String blob, boolean hasLinkedCredential, long lastActiveAt) {
    // apply() writes to disk asynchronously, but readers of this same SharedPreferences see the
    // new values at once.
    prefs
      .edit()
      .putString(KEY_BLOB, blob)
      .putBoolean(KEY_HAS_LINKED, hasLinkedCredential)
      .putLong(KEY_LAST_ACTIVE, lastActiveAt)
      .apply();
  }

  public void clear() {
    // Removes every key in the file, so getBlob returns null and the other getters fall back to
    // false and 0.
    prefs.edit().clear().apply();
  }

  /** Returns null when nothing has been written yet. */
  public String getBlob() {
    return prefs.getString(KEY_BLOB, null);
  }

  public boolean getHasLinked() {
    return prefs.getBoolean(KEY_HAS_LINKED, false);
  }

  public long getLastActive() {
    return prefs.getLong(KEY_LAST_ACTIVE, 0L);
  }
}
