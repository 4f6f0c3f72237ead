/*
 * Tests the RaldeliaIdentity plugin, which publishes this app's envelope (blob, linked-credential
 * flag, last-active time) through its own content provider and gathers envelopes from other
 * packages' providers. Fake sibling packages go into Robolectric's package manager, with a
 * provider registered under each authority. The test expects candidates only from the app itself
 * and from the sibling that is signed like the app, uses an authority under
 * "com.raldelia.identity.", answers every column and has a non-empty blob. Other tests check
 * publish's validation, clearPublished, and that the app's own provider refuses callers signed
 * differently and every write.
 */
package com.raldelia.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import com.raldelia.dicebattleship.Page;
import com.raldelia.stubs.Device;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class RaldeliaIdentityTest {

  private static final String APP = "com.raldelia.dicebattleship";
  /**
   * The app's own provider authority, the same one that Device.prepare gives this package as its
   * caller.
   */
  private static final String OWN_AUTHORITY = "com.raldelia.identity." + APP;
  /**
   * Differs from Device.APP_SIGNATURE, so a package given it is not signed like the app.
   */
  private static final Signature OTHER_SIGNATURE = new Signature("ffeeddccbbaa");
  /**
   * The full column set that a valid sibling answers with; the "schema" sibling leaves out
   * hasLinkedCredential.
   */
  private static final String[] COLUMNS = {"blob", "hasLinkedCredential", "lastActiveAt"};

  private Page page;

  @Before
  public void launch() throws Exception {
    page = Page.launch();
  }

  private JSONObject call(String method, JSONObject options) throws Exception {
    return page.call("RaldeliaIdentity", method, options);
  }

  /**
   * Unwraps data.candidates without checking success, so a failed call shows up as a JSONException
   * here.
   */
  private JSONArray candidates() throws Exception {
    return call("queryAllSiblings", null).getJSONObject("data").getJSONArray("candidates");
  }

  /** A sibling's provider: every query gets the supplier's answer. */
  private static final class Sibling extends ContentProvider {
    /**
     * Called on every query, so a test can also make it throw to model a provider that refuses or
     * fails.
     */
    private final Supplier<Cursor> answer;

    Sibling(Supplier<Cursor> answer) {
      this.answer = answer;
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return answer.get(); }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  /**
   * Builds a one-row cursor; values are given in the same order as columns.
   */
  private static Cursor row(String[] columns, Object... values) {
    MatrixCursor cursor = new MatrixCursor(columns);
    cursor.addRow(values);
    return cursor;
  }

  /**
   * Lists the package and its single provider in the package manager, where queryContentProviders
   * finds it, and registers Sibling under the authority so that resolver queries reach it.
   */
  private static void install(String pkg, String authority, Signature signature, Supplier<Cursor> answer) {
    ProviderInfo provider = new ProviderInfo();
    provider.packageName = pkg;
    provider.name = pkg + ".IdentityProvider";
    provider.authority = authority;
    provider.applicationInfo = new ApplicationInfo();
    provider.applicationInfo.packageName = pkg;
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    info.applicationInfo = provider.applicationInfo;
    info.providers = new ProviderInfo[] {provider};
    info.signatures = new Signature[] {signature};
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    ShadowContentResolver.registerProviderInternal(authority, new Sibling(answer));
  }

  @Test
  public void publishedEnvelopesOfSameSignedAppsAreFound() throws Exception {
    // lastActiveAt 1234.9 is expected back as 1234, a whole number.
    assertTrue(call("publish", new JSONObject()
        .put("blob", "own-blob").put("hasLinkedCredential", true).put("lastActiveAt", 1234.9))
        .getBoolean("success"));
    Signature same = Device.APP_SIGNATURE;
    // Valid sibling: hasLinkedCredential 0 is expected back as false and 77L as 77.
    install("com.raldelia.sibling", "com.raldelia.identity.sibling", same,
        () -> row(COLUMNS, "sibling-blob", 0, 77L));
    // Same authority prefix, but a different signature, so it is expected to be skipped.
    install("com.other.app", "com.raldelia.identity.other", OTHER_SIGNATURE,
        () -> row(COLUMNS, "other-blob", 1, 1L));
    // Signed like the app, but "identityx" lacks the dot after "identity", so it is expected to be
    // skipped.
    install("com.raldelia.x", "com.raldelia.identityx", same, () -> row(COLUMNS, "x-blob", 1, 1L));
    // Lacks the hasLinkedCredential column and is expected to be skipped.
    install("com.raldelia.schema", "com.raldelia.identity.schema", same,
        () -> row(new String[] {"blob", "lastActiveAt"}, "schema-blob", 1L));
    // An empty blob is expected to be skipped.
    install("com.raldelia.empty", "com.raldelia.identity.empty", same, () -> row(COLUMNS, "", 1, 1L));
    // This provider's query throws SecurityException and the next one throws
    // IllegalStateException; both are expected to be skipped without failing the call.
    install("com.raldelia.refuses", "com.raldelia.identity.refuses", same, () -> {
      throw new SecurityException("not signed like us");
    });
    install("com.raldelia.fails", "com.raldelia.identity.fails", same, () -> {
      throw new IllegalStateException("broken");
    });

    JSONArray found = candidates();
    Map<String, String> bySource = new HashMap<>();
    for (int i = 0; i < found.length(); i++) {
      bySource.put(found.getJSONObject(i).getString("sourcePackage"), found.getJSONObject(i).toString());
    }
    // Only two of the seven installed siblings plus the app itself pass: the app's own envelope
    // and the valid sibling.
    assertEquals(2, found.length());
    assertEquals("{\"blob\":\"own-blob\",\"hasLinkedCredential\":true,\"lastActiveAt\":1234,"
        + "\"sourcePackage\":\"" + APP + "\"}", bySource.get(APP));
    assertEquals("{\"blob\":\"sibling-blob\",\"hasLinkedCredential\":false,\"lastActiveAt\":77,"
        + "\"sourcePackage\":\"com.raldelia.sibling\"}", bySource.get("com.raldelia.sibling"));
  }

  @Test
  public void publishNeedsABlobAndClearPublishedErasesTheEnvelope() throws Exception {
    // Without a blob, publish fails and names the missing field in error.message.
    JSONObject rejected = call("publish", new JSONObject().put("lastActiveAt", 5));
    assertFalse(rejected.getBoolean("success"));
    assertEquals("missing blob", rejected.getJSONObject("error").getString("message"));

    // A non-numeric lastActiveAt is not rejected; it is read back as 0.
    call("publish", new JSONObject().put("blob", "b").put("lastActiveAt", "soon"));
    assertEquals(0, candidates().getJSONObject(0).getLong("lastActiveAt"));
    assertTrue(call("clearPublished", null).getBoolean("success"));
    // Once cleared, the own envelope is no longer a candidate, and a query of the bare authority
    // returns a null cursor instead of an empty one.
    assertEquals(0, candidates().length());
    assertNull(RuntimeEnvironment.getApplication().getContentResolver()
        .query(Uri.parse("content://" + OWN_AUTHORITY), null, null, null, null));
  }

  @Test
  public void theProviderServesOnlySameSignedCallersAndIsReadOnly() throws Exception {
    call("publish", new JSONObject().put("blob", "b").put("lastActiveAt", 9));
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    Uri uri = Uri.parse("content://" + OWN_AUTHORITY + "/envelope");
    // The envelope path answers one row, tagged with this app as its sourcePackage.
    try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
      assertEquals(1, cursor.getCount());
      cursor.moveToFirst();
      assertEquals(APP, cursor.getString(cursor.getColumnIndex("sourcePackage")));
    }
    assertEquals("vnd.android.cursor.item/vnd.com.raldelia.identity.envelope", resolver.getType(uri));

    // Installs the other-signed package so that its signature can be compared; from the next line
    // on, the own provider sees it as the caller for the rest of this test.
    install("com.other.app", "com.raldelia.identity.other", OTHER_SIGNATURE, () -> null);
    Device.setCallingPackage(OWN_AUTHORITY, "com.other.app");
    assertThrows(SecurityException.class, () -> resolver.query(uri, null, null, null, null));
    // The provider refuses inserts, updates and deletes with UnsupportedOperationException.
    assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri, new ContentValues()));
    assertThrows(UnsupportedOperationException.class, () -> resolver.update(uri, new ContentValues(), null, null));
    assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri, null, null));
  }
}
