package com.lanbevio.empireearth;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ee_gold = 0x7f020000;
    public static int ee_icon_bg = 0x7f020001;
    public static int ee_night = 0x7f020002;
    public static int ee_parchment = 0x7f020003;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f030000;
    public static int ic_stat = 0x7f030001;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f040000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f050000;
  }

  public static final class style {
    private style() {}

    public static int Theme_EE = 0x7f060000;
    public static int Theme_EE_Game = 0x7f060001;
  }
}
