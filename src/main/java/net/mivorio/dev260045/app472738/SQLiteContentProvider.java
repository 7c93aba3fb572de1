/*
 * Abstract content provider base holding a per-thread Boolean flag.
 */
package net.mivorio.dev260045.app472738;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
