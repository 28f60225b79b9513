/*
 * Hands out request codes 1, 2, 3 and onward from one atomic counter, so even concurrent callers
 * never share a code; the count starts over with each new process.
 */
package com.mivorio.dev596215.app562397;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes, so that PendingIntents differing only in their extras stay apart.
 */
public final class RequestCodes {

  private static final AtomicInteger last = new AtomicInteger();

  private RequestCodes() {
  }

  public static int next() {
    return last.incrementAndGet();
  }
}
