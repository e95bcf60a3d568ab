package com.hg.app;

public final class R {
  private R() {}
  public static final class string {
    private string() {}
    public static int app_name = 0x7f0a0001;
    public static int gcm_defaultSenderId = 0x7f0a001b;
    public static int google_api_key = 0x7f0a001c;
    public static int google_app_id = 0x7f0a001d;
    public static int google_crash_reporting_api_key = 0x7f0a001e;
    public static int google_storage_bucket = 0x7f0a001f;
    public static int project_id = 0x7f0a0020;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
  }
  public static final class color {
    private color() {}
    public static int brand_bg = 0x7f020002;
    public static int brand_gold = 0x7f020003;
  }
  public static final class drawable {
    private drawable() {}
    public static int splash_brand = 0x7f040027;
    public static int splash_icon_empty = 0x7f040028;
  }
  public static final class style {
    private style() {}
    public static int Theme_HuangGuo = 0x7f0b0005;
  }
  public static final class xml {
    private xml() {}
    public static int backup_rules = 0x7f0d0000;
    public static int data_extraction_rules = 0x7f0d0001;
    public static int file_paths = 0x7f0d0002;
    public static int network_security_config = 0x7f0d0003;
  }
}
