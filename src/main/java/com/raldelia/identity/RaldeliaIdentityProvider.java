package com.raldelia.identity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Read-only ContentProvider that exposes the published identity envelope to
 * sibling Raldelia apps.
 *
 * Security contract
 * -----------------
 * Only callers signed with the SAME certificate as this provider may read the
 * envelope.  The check is done via PackageManager.checkSignatures and is
 * enforced inside query(); every other caller gets a SecurityException.
 */
public class RaldeliaIdentityProvider extends ContentProvider {

  /**
   * Returns false when there is no calling package or no context, so such calls are refused.
   */
  private boolean isCallerCompanySigned() {
    String callingPkg = getCallingPackage();
    android.content.Context ctx = getContext();
    if (callingPkg == null || ctx == null) return false;
    PackageManager pm = ctx.getPackageManager();
    // checkSignatures returns SIGNATURE_MATCH (0) when both packages are
    // signed with the same signing certificate.
    return pm.checkSignatures(callingPkg, ctx.getPackageName())
           == PackageManager.SIGNATURE_MATCH;
  }

  /**
   * Nothing to set up; the store is opened on the first query.
   */
  @Override
  public boolean onCreate() { return true; }

  /**
   * Returns a single-row cursor containing:
   *   blob                 String  — the published identity envelope
   *   hasLinkedCredential  int     — 1 if a credential is linked, else 0
   *   lastActiveAt         long    — last activity timestamp
   *   sourcePackage        String  — this provider's own package name, so the
   *                                  caller can identify which sibling sent
   *                                  the result
   *
   * All other parameters are ignored; the provider always returns the single
   * published envelope (or a null cursor if nothing has been published yet).
   */
  @Override
  public Cursor query(
    Uri uri, String[] projection, String selection,
    String[] selectionArgs, String sortOrder
  ) {
    // Checked before any store access, so an unsigned caller learns nothing, not even whether a
    // blob exists.
    if (!isCallerCompanySigned()) {
      throw new SecurityException(
        "RaldeliaIdentityProvider: caller is not signed with the company certificate"
      );
    }

    RaldeliaIdentityStore store = RaldeliaIdentityStore.getInstance(getContext());
    // Null until publish has run, and null again after clearPublished, because clear removes every
    // key.
    String blob = store.getBlob();

    // Return null cursor when nothing has been published — the caller
    // interprets null as "no identity available".
    if (blob == null) return null;

    // These column names must match the ones the plugin looks up by name. The capacity is 1 for
    // the single row.
    MatrixCursor cursor = new MatrixCursor(
      new String[]{"blob", "hasLinkedCredential", "lastActiveAt", "sourcePackage"},
      1
    );
    android.content.Context ctx = getContext();
    // Empty string when there is no context; the plugin then reports that value as sourcePackage.
    String ownPackage = ctx != null ? ctx.getPackageName() : "";
    cursor.addRow(new Object[]{
      blob,
      store.getHasLinked() ? 1 : 0,
      store.getLastActive(),
      ownPackage,
    });
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    // Item type, because at most one row is ever returned.
    return "vnd.android.cursor.item/vnd.com.raldelia.identity.envelope";
  }

  // The provider is read-only.  Attempts to write are rejected.
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("RaldeliaIdentityProvider is read-only");
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("RaldeliaIdentityProvider is read-only");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("RaldeliaIdentityProvider is read-only");
  }
}
