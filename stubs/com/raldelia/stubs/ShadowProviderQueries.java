package com.raldelia.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Stand-in for PackageManager.queryContentProviders, which Robolectric leaves out (its int form
 * answers null, its ComponentInfoFlags form is unsupported): both list the installed packages'
 * providers, all of them for a null process name, else those of that process and uid.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowProviderQueries extends ShadowApplicationPackageManager {

  @Implementation
  protected List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
    List<ProviderInfo> found = new ArrayList<>();
    for (PackageInfo pkg : getInstalledPackages(flags | PackageManager.GET_PROVIDERS)) {
      if (pkg.providers == null) continue;
      for (ProviderInfo info : pkg.providers) {
        if (processName == null
            || (processName.equals(info.processName) && info.applicationInfo.uid == uid)) {
          found.add(info);
        }
      }
    }
    return found;
  }

  @Implementation(minSdk = 33)
  protected List<ProviderInfo> queryContentProviders(
      String processName, int uid, PackageManager.ComponentInfoFlags flags) {
    return queryContentProviders(processName, uid, (int) flags.getValue());
  }
}
