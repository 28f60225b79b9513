/*
 * Exposes a single count, as an int, through getCount.
 */
package com.mivorio.dev596215.app562397;

public interface Counted<T> {
    int getCount();
}
