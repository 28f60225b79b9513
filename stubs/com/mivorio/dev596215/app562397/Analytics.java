/*
 * Each method body is empty, so no argument is read or checked, not even a null activity.
 */
package com.mivorio.dev596215.app562397;

import android.app.Activity;

/**
 * Stand-in for the analytics service, which is not rebuilt here: every call is accepted and nothing is
 * sent anywhere.
 */
public class Analytics {

  public static void onActivityCreate(Activity activity) {
  }

  public static void onActivityStart(Activity activity, String title) {
  }

  public static void onActivityStop(Activity activity) {
  }

  // Events, as the screens name them: category, action and label (the label may be null).

  public static void trackEvent(String category, String action, String label) {
  }

  public static void trackEventDetail(String category, String action, String label) {
  }

  public static void trackDetail(String category, String action, String label) {
  }

  public static void trackEventWithLabel(String category, String action, String label) {
  }

  public static void logEvent(String category, String action, String label) {
  }

  public static void logDetail(String category, String action, String label) {
  }

  public static void sendEvent(String category, String action, String label) {
  }
}
