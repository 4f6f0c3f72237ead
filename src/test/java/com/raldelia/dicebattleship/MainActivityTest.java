/*
 * Launches the app and checks that the WebView's text zoom is 100, that Bugsnag has started and
 * that the navigation and status bars are hidden. It then clears the visibility flags before each
 * of four events that can bring the bars back: a visibility change, a pause and resume, regaining
 * window focus and new insets that show the navigation bar. After each event the bars must be
 * hidden again.
 */
package com.raldelia.dicebattleship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import androidx.core.view.WindowInsetsCompat;
import com.bugsnag.android.Bugsnag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Checks mask with these two bits, so other visibility flags the activity may set do not affect
   * the comparison.
   */
  private static final int HIDDEN =
      View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

  @Test
  public void launchBringsUpTheBridgeStartsBugsnagAndKeepsTheBarsHidden() throws Exception {
    Page page = Page.launch();
    MainActivity activity = page.controller.get();
    assertEquals(100, activity.getBridge().getWebView().getSettings().getTextZoom());
    assertTrue(Bugsnag.isStarted());

    View decor = activity.getWindow().getDecorView();
    assertEquals(HIDDEN, decor.getSystemUiVisibility() & HIDDEN);
    Runnable[] barsShown = {
      () -> decor.dispatchSystemUiVisibilityChanged(0),
      () -> page.controller.pause().resume(),
      () -> activity.onWindowFocusChanged(true),
      () -> decor.dispatchApplyWindowInsets(new WindowInsetsCompat.Builder()
          .setVisible(WindowInsetsCompat.Type.navigationBars(), true).build().toWindowInsets()),
    };
    // Resetting to 0 before each event shows that this event alone hides the bars again, not one
    // that ran earlier.
    for (Runnable shown : barsShown) {
      decor.setSystemUiVisibility(0);
      shown.run();
      assertEquals(HIDDEN, decor.getSystemUiVisibility() & HIDDEN);
    }
  }
}
