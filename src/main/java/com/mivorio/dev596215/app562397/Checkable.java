/*
 * Lets a caller ask whether an object is currently in a checked state.
 */
package com.mivorio.dev596215.app562397;

public interface Checkable {
    boolean isChecked();
}
