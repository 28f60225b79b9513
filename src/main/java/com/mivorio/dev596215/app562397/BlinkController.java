/*
 * Repeats a task every half second on the main looper from start until stop. The running flag
 * keeps start from queuing a second chain.
 */
package com.mivorio.dev596215.app562397;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a fixed interval between start() and stop(); the screens use it
 * to blink the time label while playback is paused.
 */
public class BlinkController {
  private static final long INTERVAL_MILLIS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable task;
  private boolean running;

  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      task.run();
      // Rescheduling after task.run keeps one post in the queue at a time, which removeCallbacks
      // in stop can cancel.
      handler.postDelayed(this, INTERVAL_MILLIS);
    }
  };

  public BlinkController(Runnable task) {
    this.task = task;
  }

  // A second start while running keeps the one schedule.
  public void start() {
    if (!running) {
      running = true;
      // The first run is immediate; later runs follow every INTERVAL_MILLIS.
      handler.post(tick);
    }
  }

  public void stop() {
    running = false;
    handler.removeCallbacks(tick);
  }
}
