/*
 * Every method does nothing except showInterstitial and showAd, which run the callback at once.
 */
package com.mivorio.dev596215.app562397;

import android.app.Activity;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad is ever shown.
 */
public class AdHelper {

  public static void onActivityStop(Activity activity) {
  }

  // The content ad, as the screens name its loading: nothing is loaded.

  public static void loadContentAd() {
  }

  public static void loadContentAds() {
  }

  public static void loadAd() {
  }

  public static void loadAds() {
  }

  public static void load() {
  }

  public static void reload() {
  }

  public static void refresh() {
  }

  public static void resume() {
  }

  public static void resumeAds() {
  }

  // The interstitial before a screen: none is shown, so the screen opens at once.

  public static void showInterstitial(Activity activity, Runnable then) {
    then.run();
  }

  public static void showAd(Activity activity, Runnable then) {
    then.run();
  }
}
