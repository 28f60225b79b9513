/*
 * Abstract ContentProvider base with a ThreadLocal flag giving each thread its own value.
 */
package com.mivorio.dev596215.app562397;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
