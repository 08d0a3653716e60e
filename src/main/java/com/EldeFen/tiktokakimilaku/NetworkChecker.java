/*
 * Keeps one static application Context set by init and uses ConnectivityManager to report whether
 * the active network is connected.
 */
package com.EldeFen.tiktokakimilaku;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is up, through the context the program hands it with init.
 */
final class NetworkChecker {

  private static Context context;

  static void init(Context context) {
    // Keeps the application context, so the stored reference outlives any activity passed in.
    NetworkChecker.context = context.getApplicationContext();
  }

  static boolean isAvailable() {
    // Before init, the network always counts as unavailable.
    if (context == null) {
      return false;
    }
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo active = manager != null ? manager.getActiveNetworkInfo() : null;
    return active != null && active.isConnected();
  }
}
