package com.raldelia.identity;

import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor bridge:
 *
 * - JS → native: {@code publish} / {@code clearPublished} write this app's
 *   envelope into its own {@link RaldeliaIdentityStore} (SharedPreferences),
 *   which {@link RaldeliaIdentityProvider} serves over ContentProvider IPC.
 * - Native → JS: {@code queryAllSiblings} is a BLOCKING scan — it queries every
 *   matching installed provider and resolves once the whole scan is done.
 */
@CapacitorPlugin(name = "RaldeliaIdentity")
public class RaldeliaIdentityPlugin extends Plugin {

  /**
   * The trailing dot limits matches to this namespace, e.g. "com.raldelia.identity.x" matches but
   * "com.raldelia.identityx" does not.
   */
  static final String AUTHORITY_PREFIX = "com.raldelia.identity.";
  /**
   * RaldeliaIdentityProvider ignores the URI path, so its query answers whatever path is sent.
   */
  static final String QUERY_PATH       = "envelope";

  // ---------------------------------------------------------------------------
  // JS → native  (publish)
  // ---------------------------------------------------------------------------

  /**
   * Writes this app's identity envelope (blob, hasLinkedCredential,
   * lastActiveAt) into the local store so that sibling apps can read it via
   * ContentResolver. Rejects when {@code blob} is missing.
   */
  @PluginMethod
  public void publish(PluginCall call) {
    String blob = call.getString("blob");
    if (blob == null) {
      call.reject("missing blob");
      return;
    }
    boolean hasLinked    = call.getBoolean("hasLinkedCredential", false);
    // Absent or non-numeric values become 0. Fractional numbers are truncated, e.g. 1234.9 becomes
    // 1234.
    Object  rawActive    = call.getData().opt("lastActiveAt");
    long    lastActiveAt = rawActive instanceof Number ? ((Number) rawActive).longValue() : 0L;

    RaldeliaIdentityStore.getInstance(getContext())
      .write(blob, hasLinked, lastActiveAt);
    call.resolve();
  }

  /**
   * Erases this app's published identity envelope.
   * After clearing, sibling apps will find no blob.
   */
  @PluginMethod
  public void clearPublished(PluginCall call) {
    RaldeliaIdentityStore.getInstance(getContext()).clear();
    call.resolve();
  }

  // ---------------------------------------------------------------------------
  // Native → JS  (blocking scan)
  // ---------------------------------------------------------------------------

  /**
   * Blocking scan: enumerates every installed content provider whose
   * authority starts with {@code com.raldelia.identity.}, opens the envelope
   * URI, and returns every reported envelope at once.
   *
   * Providers that return no cursor, an empty row, a row missing required
   * columns, or an empty blob are skipped, as are providers that throw.
   *
   * Security enforcement is in {@link RaldeliaIdentityProvider#query}:
   * only company-signed callers receive data.
   *
   * Resolves with {@code { candidates: IdentityEnvelope[] }}.  Never rejects —
   * an empty array means no companion apps or no valid envelopes were found.
   */
  @PluginMethod
  public void queryAllSiblings(PluginCall call) {
    android.content.Context ctx = getContext();
    PackageManager pm = ctx.getPackageManager();
    ContentResolver resolver = ctx.getContentResolver();

    JSArray candidates = new JSArray();

    // API 33+ takes PackageManager.ComponentInfoFlags; older versions take
    // plain int flags.
    java.util.List<ProviderInfo> allProviders;
    // A null process name with uid 0 lists providers from every package. On Android 11+ only
    // packages visible to this app appear.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      allProviders = pm.queryContentProviders(
        null, 0,
        PackageManager.ComponentInfoFlags.of(0)
      );
    } else {
      allProviders = pm.queryContentProviders(null, 0, 0);
    }
    // A null list yields the same empty-candidates result as finding nothing.
    if (allProviders == null) {
      JSObject result = new JSObject();
      result.put("candidates", candidates);
      call.resolve(result);
      return;
    }

    for (ProviderInfo info : allProviders) {
      if (info == null || info.authority == null) continue;
      if (!info.authority.startsWith(AUTHORITY_PREFIX)) continue;
      // Only read from providers whose package is signed with the same
      // certificate as this app.
      if (info.packageName == null
          || pm.checkSignatures(info.packageName, ctx.getPackageName())
             != PackageManager.SIGNATURE_MATCH) {
        continue;
      }

      Uri uri = new Uri.Builder()
        .scheme("content")
        .authority(info.authority)
        .path(QUERY_PATH)
        .build();

      Cursor cursor = null;
      try {
        cursor = resolver.query(uri, null, null, null, null);
        // An empty cursor fails moveToFirst and is skipped; only the first row is ever read.
        if (cursor != null && cursor.moveToFirst()) {
          int blobIdx    = cursor.getColumnIndex("blob");
          int linkedIdx  = cursor.getColumnIndex("hasLinkedCredential");
          int activeIdx  = cursor.getColumnIndex("lastActiveAt");
          int srcPkgIdx  = cursor.getColumnIndex("sourcePackage");

          // sourcePackage is optional; the other three columns are required. A continue here still
          // runs the finally block, so the cursor is closed.
          if (blobIdx < 0 || linkedIdx < 0 || activeIdx < 0) {
            // Provider responded but schema is wrong — skip.
            continue;
          }

          String blob = cursor.getString(blobIdx);
          if (blob == null || blob.isEmpty()) continue;

          JSObject candidate = new JSObject();
          candidate.put("blob", blob);
          // The provider stores the flag as an int, and any non-zero value counts as true.
          candidate.put("hasLinkedCredential", cursor.getInt(linkedIdx) != 0);
          candidate.put("lastActiveAt", cursor.getLong(activeIdx));
          // sourcePackage is what the provider self-reported; falls back to
          // info.packageName when the provider has no such column.
          candidate.put(
            "sourcePackage",
            srcPkgIdx >= 0 ? cursor.getString(srcPkgIdx) : info.packageName
          );
          candidates.put(candidate);
        }
      } catch (SecurityException ignore) {
        // The provider rejected us as not company-signed.
        // Nothing to do; other providers are still queried.
      } catch (Exception ignore) {
        // Any other provider failure: skip and keep scanning.
      } finally {
        // Runs on every path, including each continue and each caught exception.
        if (cursor != null) cursor.close();
      }
    }

    JSObject result = new JSObject();
    result.put("candidates", candidates);
    call.resolve(result);
  }
}
