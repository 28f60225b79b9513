/*
 * Launches every launcher activity in turn under Robolectric. One AudioCacheService and one
 * AudioService instance answer every bind, and FeedServer serves the feeds. Each screen is set up
 * as a launch would set it up, and the services it started are then run. Its title and the texts
 * of its visible list rows are printed, and the test fails if a screen's list adapter has no
 * items. The services and the feed server are shut down in finally whatever happens.
 */
package com.mivorio.dev596215.app562397;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Starts the app in Robolectric, its host here: each launcher entry of the manifest, found through the
 * package manager's launcher query, is started as the launcher starts it, with the services it starts and
 * binds run as the system runs them, against FeedServer; prints what each screen shows.
 * Run it alone with: mvn -B test -Dtest=AppLauncherTest
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncherTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private AudioService player;
  private AudioCacheService cache;

  @Test
  public void startsEveryLauncherEntry() throws Exception {
    FeedServer feeds = new FeedServer(FeedServer.DEFAULT_PORT);
    feeds.start();
    try {
      // Every data source the player opens reports a 60000 ms duration and prepares at once, so
      // playback can start without real media.
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
      // Reports writable external storage, the state StorageUtils.canResumeDownloads checks.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // One cache instance serves the whole run: binds answer with its binder, and its start
      // intents go to its onStartCommand.
      cache = Robolectric.buildService(AudioCacheService.class).create().get();
      // the screens bind it with ACTION_START, AudioService with a plain intent
      for (Intent cacheBind : new Intent[] {new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class),
          new Intent(app, AudioCacheService.class)}) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            cacheBind, new ComponentName(app, AudioCacheService.class), cache.onBind(cacheBind));
      }
      // Likewise one AudioService, whose binder answers every bind to its component.
      player = Robolectric.buildService(AudioService.class).create().get();
      shadowOf(app).setComponentNameAndServiceForBindService(
          new ComponentName(app, AudioService.class), player.onBind(null));

      Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
      List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(query, 0);
      // The manifest must list exactly seven launcher entries; adding or removing one changes this
      // count.
      assertEquals(7, entries.size());
      for (ResolveInfo entry : entries) {
        Intent launch = new Intent(query).setClassName(app, entry.activityInfo.name);
        // setup() takes the activity through create, start, resume and visible, as a launch does.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
            Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launch).setup();
        // Called right after setup so the services the screen started, and their results, are in
        // place before its views are read.
        runStartedServices();
        Activity screen = controller.get();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        System.out.println("== " + entry.loadLabel(app.getPackageManager()) + " ("
            + entry.activityInfo.name + "): " + (toolbar != null ? toolbar.getTitle() : screen.getTitle()));
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring with unspecified specs and laying out at 480 by 1600 pixels makes the list
        // create the rows that fit in that box; those children are the ones printed below.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 1600);
        for (int i = 0; i < rows.getChildCount(); i++) {
          System.out.println("   " + String.join(" | ", texts(rows.getChildAt(i), new ArrayList<String>())));
        }
        // The check is on the adapter's item count, so a screen passes even when its rows fall
        // outside the 1600-pixel box.
        assertTrue(entry.activityInfo.name, rows.getAdapter().getItemCount() > 0);
        controller.pause().stop().destroy();
      }
    } finally {
      // Unregisters their receivers from the process-wide LocalBroadcastManager
      player.onDestroy();
      cache.onDestroy();
      feeds.stop();
    }
  }

  /** Hands the intents started so far to their services, as the system would, and runs the main looper. */
  private void runStartedServices() throws Exception {
    // Idles first so work the screen posted, which may start services, has run.
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      Class<?> type = Class.forName(intent.getComponent().getClassName());
      if (intent.getAction() == null) {
        // Robolectric lists a bindService intent among the started ones; the bound services run already
      } else if (type == AudioService.class) {
        player.onStartCommand(intent, 0, 1);
      } else if (type == AudioCacheService.class) {
        cache.onStartCommand(intent, 0, 1);
      } else if (IntentService.class.isAssignableFrom(type)) {
        // Other intent services are built fresh for each intent. onHandleIntent is protected,
        // hence the reflective call, which runs it on the test thread.
        IntentService service = Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
      }
      // Idles after each intent so results the service posted run, and any services they start
      // join the queue this loop drains.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static List<String> texts(View view, List<String> out) {
    // Depth-first walk that collects the text of each visible, non-empty TextView in view order,
    // so a row with a title and a date gives two strings.
    if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
      out.add(((TextView) view).getText().toString());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts(((ViewGroup) view).getChildAt(i), out);
      }
    }
    return out;
  }
}
