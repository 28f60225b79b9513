/*
 * Wraps a screen launch in a Runnable. The activity and intent are stored when it is built, and
 * each run() starts that same intent from that same activity, so code that only accepts a Runnable
 * can open a screen later.
 */
package com.mivorio.dev596215.app562397;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen when run; handed to an interstitial ad to run once the ad is done.
 */
public class ActivityStarter implements Runnable {

  private final Activity activity;
  private final Intent intent;

  public ActivityStarter(Activity activity, Intent intent) {
    this.activity = activity;
    this.intent = intent;
  }

  @Override
  public void run() {
    activity.startActivity(intent);
  }
}
