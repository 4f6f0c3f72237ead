package com.raldelia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device state that Robolectric leaves out: a current WebView package (Capacitor's
 * Bridge checks its version), the certificate the app is signed with (checkSignatures compares
 * them), and the calling package that Binder hands the app's own ContentProvider.
 */
public final class Device {

  /** This app's signing certificate; a sibling package given it is signed like the app. */
  public static final Signature APP_SIGNATURE = new Signature("0a1b2c3d4e5f");

  private Device() {}

  public static void prepare() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webView);
    Context app = RuntimeEnvironment.getApplication();
    String pkg = app.getPackageName();
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).signatures =
        new Signature[] {APP_SIGNATURE};
    setCallingPackage("com.raldelia.identity." + pkg, pkg);
  }

  /** The package that Binder reports to the provider of this authority as its caller. */
  public static void setCallingPackage(String authority, String caller) {
    shadowOf(ShadowContentResolver.getProvider(Uri.parse("content://" + authority)))
        .setCallingPackage(caller);
  }
}
