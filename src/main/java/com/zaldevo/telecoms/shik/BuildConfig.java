package com.zaldevo.telecoms.shik;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "be.example.webphone";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "exampleprodLive";
  public static final int VERSION_CODE = 1000002;
  public static final String VERSION_NAME = "1.0.0.2";
  public static final String KEYCHAIN_SERVICE = "proximusLive";
  public static final String BOOTSTRAP_URL = "https://webphone.example/cwp/javascripts/public/app-bootstrap-android.json";
  public static final String COMET_URL = "https://webphone.example";
  public static final String AVATAR_URL = "http://webphone.example/cwp/avatar";
}
