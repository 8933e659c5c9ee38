/*
 * Reads typed column values from a Cursor by column name and returns null instead of failing.
 * Every getter resolves the name through a per-cursor cache of column indexes held in a weak map,
 * so a cursor's entries vanish once nothing else references it.
 */
package app.contacts

import android.database.Cursor
import java.util.WeakHashMap

internal object CursorReader {

    private val columnIndexCache = WeakHashMap<Cursor, MutableMap<String, Int>>()

    fun getString(cursor: Cursor, columnName: String): String? {
        val index = getColumnIndexCached(cursor, columnName)
        // A missing column gives index -1 from getColumnIndex, so the getter returns null without
        // touching the cursor.
        if (index < 0) return null
        return try {
            cursor.getString(index)
        } catch (_: Throwable) {
            null
        }
    }

    fun getStringOrDefault(cursor: Cursor, columnName: String, default: String = ""): String {
        return getString(cursor, columnName) ?: default
    }

    fun getInt(cursor: Cursor, columnName: String): Int? {
        val index = getColumnIndexCached(cursor, columnName)
        if (index < 0) return null
        return try {
            cursor.getInt(index)
        } catch (_: Throwable) {
            null
        }
    }

    fun getLong(cursor: Cursor, columnName: String): Long? {
        val index = getColumnIndexCached(cursor, columnName)
        if (index < 0) return null
        return try {
            cursor.getLong(index)
        } catch (_: Throwable) {
            null
        }
    }

    fun getBlob(cursor: Cursor, columnName: String): ByteArray? {
        val index = getColumnIndexCached(cursor, columnName)
        if (index < 0) return null
        return try {
            cursor.getBlob(index)
        } catch (_: Throwable) {
            null
        }
    }

    fun getColumnIndexCached(cursor: Cursor, column: String): Int {
        val cache = synchronized(columnIndexCache) {
            columnIndexCache.getOrPut(cursor) { mutableMapOf() }
        }
        // The -1 for an absent column is cached too, so repeated lookups of that name skip
        // getColumnIndex.
        return cache.getOrPut(column) { cursor.getColumnIndex(column) }
    }
}
