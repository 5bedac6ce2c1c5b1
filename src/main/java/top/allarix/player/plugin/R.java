package top.allarix.player.plugin;

/** Minimal generated-resource replacement. */
public final class R {
  private R() {
  }

  public static final class drawable {
    public static int tv_focus_bg = 2131230918;

    private drawable() {
    }
  }
  public static final class id {
    public static int btn_audio = 2131361859;
    public static int btn_close = 2131361860;
    public static int btn_epg = 2131361861;
    public static int btn_next = 2131361862;
    public static int btn_prev = 2131361863;
    public static int btn_subs = 2131361864;
    public static int control_bar = 2131361878;
    public static int epg_bar = 2131361889;
    public static int epg_view = 2131361890;
    public static int player_view = 2131361983;
    public static int title_view = 2131362048;
    public static int top_overlay = 2131362051;

    private id() {
    }
  }
  public static final class layout {
    public static int activity_polar_player = 2131558429;

    private layout() {
    }
  }
  public static final class style {
    public static int Theme_PolarPlayer = 2131820857;

    private style() {
    }
  }
}
