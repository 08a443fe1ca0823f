package org.vellalix.app;

/** Generated resource ids. */
public final class R {
  private R() {}

  public static final class drawable {
    public static int launch_background = 2131165285;

    private drawable() {}
  }

  public static final class style {
    public static int LaunchTheme = 2131624098;
    public static int NormalTheme = 2131624099;

    private style() {}
  }

  public static final class string {
    public static int app_name = 2131558428;
    public static int sc_backup = 2131558453;
    public static int sc_backup_long = 2131558454;
    public static int sc_upload = 2131558455;
    public static int sc_upload_long = 2131558456;
    public static int share_label = 2131558458;

    private string() {}
  }

  public static final class xml {
    public static int file_paths = 2131755008;
    public static int shortcuts = 2131755011;

    private xml() {}
  }

  public static final class color {
    public static int ic_launcher_background = 2131034168;

    private color() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_foreground = 2131492865;
    public static int ic_launcher_round = 2131492866;

    private mipmap() {}
  }
}
