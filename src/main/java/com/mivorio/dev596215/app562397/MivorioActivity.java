/*
 * Shared lifecycle of the app's screens, with subclasses filling in the hooks. Each screen is
 * reported to Analytics on create, start and stop, and to AdHelper on stop. The Up button works
 * only when a subclass both overrides isParentReachable() to return true and names a class that
 * exists in getParentClassNamesArray(); ActivityHelper loads that class by reflection.
 */
package com.mivorio.dev596215.app562397;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the list and episode screens. onCreate sets the screen's layout through setContentView(),
 * makes the layout's toolbar the action bar and offers Up only when a parent screen is reachable.
 * Once the screen has built its views, it gets the toolbar colours of the theme through
 * onToolbarSwatchReady.
 */
public class MivorioActivity extends AppCompatActivity {

  /**
   * Null when isToolbarEnabled() is false or the layout has no view with the id toolbar.
   */
  protected Toolbar toolbar;

  /**
   * Tells whether a screen's parent screen exists in the app.
   */
  public static class ActivityHelper {

    /**
     * True when one of the activity's parent class names (getParentClassNamesArray) names a class
     * of the app. The variant is the design the caller is built for; every screen passes
     * "material", the only one there is.
     */
    public boolean isParentReachable(Activity activity, String variant) {
      return getParentClass(activity) != null;
    }

    /**
     * The first parent class that exists, or null.
     */
    Class<?> getParentClass(Activity activity) {
      if (activity instanceof MivorioActivity) {
        String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
        if (names != null) {
          for (String name : names) {
            try {
              // Returns the first name that loads: with two names where only the second exists,
              // the first throws ClassNotFoundException and the second's class is returned.
              return Class.forName(name);
            } catch (ClassNotFoundException e) {
              // Not in this app; try the next one
            }
          }
        }
      }
      return null;
    }
  }

  /**
   * A single helper shared by all screens; it keeps no state.
   */
  private static ActivityHelper helper = new ActivityHelper();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Analytics.onActivityCreate(this);

    // Must come before the toolbar lookup, since findViewById only finds views of a layout already
    // set.
    setContentView();

    if (isToolbarEnabled()) {
      toolbar = (Toolbar) findViewById(R.id.toolbar);
      if (toolbar != null) {
        setSupportActionBar(toolbar);
      }
    }
    // Null when there is neither a toolbar set above nor an action bar from the theme.
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      // Up is shown only for screens that override isParentReachable(), which returns false here.
      boolean up = isParentReachable();
      actionBar.setDisplayHomeAsUpEnabled(up);
      actionBar.setHomeButtonEnabled(up);
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    // The screen's onCreate has built its views by now. -1 leaves the button colour to the
    // screen's toolbar theme.
    onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);

    // Posted to the decor view, so the ad load runs later on the main thread, after the current
    // lifecycle callback returns.
    getWindow().getDecorView().post(new Runnable() {
      @Override
      public void run() {
        onDelayedAdLoad();
      }
    });
  }

  @Override
  protected void onStart() {
    super.onStart();
    Analytics.onActivityStart(this, getActivityTitleForAnalytics());
  }

  @Override
  protected void onStop() {
    super.onStop();
    AdHelper.onActivityStop(this);
    Analytics.onActivityStop(this);
  }

  /**
   * Called by the screen's onCreateOptionsMenu once its menu is built; the menu shows when show is
   * true.
   */
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
    // AppCompatActivity still handles the menu, but the caller's show flag alone decides the
    // return value and so whether the menu shows.
    super.onCreateOptionsMenu(menu);
    return show;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up is handled here only when the subclass allows it and a parent class loads; otherwise the
    // item goes to AppCompatActivity.
    if (item.getItemId() == android.R.id.home && isParentReachable()) {
      Class<?> parent = helper.getParentClass(this);
      if (parent != null) {
        Intent intent = new Intent(this, parent);
        // CLEAR_TOP returns to an existing instance of the parent in the task and closes the
        // screens above it; finish() closes this screen in either case.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  public void setToolbarTitle(int resId) {
    setTitle(resId);
  }

  /**
   * Sets the screen's layout; called from onCreate.
   */
  protected void setContentView() {
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Subclasses return true to offer Up.
   */
  protected boolean isParentReachable() {
    return false;
  }

  public String[] getParentClassNamesArray() {
    return new String[0];
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * The toolbar colours: bodyColor for the areas in the toolbar colour, appButtonColor for the
   * icons and texts on them. -1 means none.
   */
  protected void onToolbarSwatchReady(int bodyColor, int appButtonColor) {
  }

  protected String getActivityTitleForAnalytics() {
    return String.valueOf(getTitle());
  }

  protected String getActivityTypeForAnalytics() {
    return getClass().getSimpleName();
  }

  /**
   * Called once after onCreate, when the screen is up, to load its content ad.
   */
  public void onDelayedAdLoad() {
  }
}
