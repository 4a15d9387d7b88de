/*
 * Abstract ContentProvider base holding one ThreadLocal Boolean, so each thread sees its own
 * inTransaction value.
 */
package com.mivorio.dev396765.app377067;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
  private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
