package top.allarix.player;

/** Minimal generated-resource replacement. */
public final class R {
  private R() {
  }

  public static final class color {
    public static int ic_launcher_background = 2131099711;

    private color() {
    }
  }
  public static final class drawable {
    public static int banner = 2131230800;
    public static int ic_launcher_background = 2131230898;
    public static int ic_launcher_foreground = 2131230899;
    public static int splash = 2131230914;

    private drawable() {
    }
  }
  public static final class layout {
    public static int activity_main = 2131558428;

    private layout() {
    }
  }
  public static final class mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_background = 2131623937;
    public static int ic_launcher_foreground = 2131623938;
    public static int ic_launcher_round = 2131623939;

    private mipmap() {
    }
  }
  public static final class string {
    public static int app_name = 2131755036;
    public static int custom_url_scheme = 2131755044;
    public static int package_name = 2131755098;
    public static int title_activity_main = 2131755101;

    private string() {
    }
  }
  public static final class style {
    public static int AppTheme = 2131820549;
    public static int AppTheme_NoActionBar = 2131820550;
    public static int AppTheme_NoActionBarLaunch = 2131820551;

    private style() {
    }
  }
  public static final class xml {
    public static int config = 2131951616;
    public static int file_paths = 2131951617;

    private xml() {
    }
  }
}
