/*
 * Reads the app's label and its declared activities from the package manager. getAppKey and
 * getAppName are used as a pair, and so are getActivityIndex and getActivityLabel. The index that
 * getActivityIndex returns is a position in the array that getActivities fetches again on every
 * call.
 */
package com.mivorio.dev596215.app562397;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The app's name and its screens as the manifest declares them.
 */
public final class AppUtils {

  private AppUtils() {
  }

  /**
   * The key of the app's name: the resource of its label, 0 if it has a plain text label.
   */
  public static int getAppKey(Context context) {
    return context.getApplicationInfo().labelRes;
  }

  /**
   * The app's name, read through the key from getAppKey.
   */
  public static String getAppName(Context context, int appKey) {
    // A positive key is read as a string resource. A key of 0 or below falls back to the label the
    // package manager loads from the application info.
    if (appKey > 0) {
      return context.getString(appKey);
    }
    return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
  }

  /**
   * The index of the named screen among the app's activities, or -1.
   */
  public static int getActivityIndex(Context context, String className) {
    ActivityInfo[] activities = getActivities(context);
    for (int i = 0; i < activities.length; i++) {
      if (activities[i].name.equals(className)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * The label of the screen at the index getActivityIndex gave, or "" for none.
   */
  public static String getActivityLabel(Context context, int index) {
    ActivityInfo[] activities = getActivities(context);
    if (index < 0 || index >= activities.length) {
      return "";
    }
    return String.valueOf(activities[index].loadLabel(context.getPackageManager()));
  }

  private static ActivityInfo[] getActivities(Context context) {
    try {
      // The activities are queried again on every call. A missing package, or a package that
      // declares no activities, gives an empty array, so callers get -1 or an empty label instead
      // of an exception.
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
      if (info.activities != null) {
        return info.activities;
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return new ActivityInfo[0];
  }
}
