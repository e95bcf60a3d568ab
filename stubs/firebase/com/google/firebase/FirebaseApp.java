// Stand-in for Firebase's FirebaseApp (the SDK is not served here): only the member that HgAnalytics
// calls by reflection. Analytics is not rebuilt; see FirebaseAnalytics beside it.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
  private FirebaseApp() {}

  public static FirebaseApp initializeApp(Context context) {
    return new FirebaseApp();
  }
}
