// Stand-in for Firebase Analytics (the SDK is not served here): only the members that HgAnalytics
// calls by reflection. It sends nothing; it writes each event and its parameters to Logcat.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import java.util.TreeSet;

public final class FirebaseAnalytics {
  private static final String TAG = "FirebaseAnalytics";
  private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

  private FirebaseAnalytics() {}

  public static FirebaseAnalytics getInstance(Context context) {
    return INSTANCE;
  }

  public void logEvent(String name, Bundle params) {
    StringBuilder line = new StringBuilder(name).append(" {");
    for (String key : new TreeSet<>(params.keySet())) {
      if (line.charAt(line.length() - 1) != '{') line.append(", ");
      line.append(key).append('=').append(params.get(key));
    }
    Log.i(TAG, line.append('}').toString());
  }
}
