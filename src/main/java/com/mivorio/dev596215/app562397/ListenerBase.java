/*
 * An empty marker interface; implementers provide no methods.
 */
package com.mivorio.dev596215.app562397;

public interface ListenerBase {
}
