package com.raldelia.dicebattleship;

public final class R {

  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f080245;

    public static int ic_launcher_foreground = 0x7f080246;

    public static int ic_stat_notification = 0x7f080255;

    public static int splash = 0x7f0803ff;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f13001d;

    public static int custom_url_scheme = 0x7f1300ab;

    public static int title_activity_main = 0x7f13026e;

    public static int package_name = 0x7f13024b;

    public static int project_id = 0x7f130253;

    public static int google_api_key = 0x7f13013d;

    public static int gcm_defaultSenderId = 0x7f13013c;

    public static int google_app_id = 0x7f13013e;

    public static int google_crash_reporting_api_key = 0x7f13013f;

    public static int firebase_database_url = 0x7f13013b;

    public static int google_storage_bucket = 0x7f130140;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f100001;

    public static int ic_launcher_background = 0x7f100002;

    public static int ic_launcher_foreground = 0x7f100003;

    public static int ic_launcher_round = 0x7f100004;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f14000d;

    public static int AppTheme_NoActionBar = 0x7f14000e;

    public static int AppTheme_NoActionBarLaunch = 0x7f14000f;
  }

  public static final class xml {
    private xml() {}

    public static int config = 0x7f160001;

    public static int file_paths = 0x7f160003;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f0600db;

    public static int notification_color = 0x7f0603d5;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0d001e;
  }
}
