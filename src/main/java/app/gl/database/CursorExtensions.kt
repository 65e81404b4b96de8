/*
 * Delegates to CursorUtils, so a cursor whose count throws also counts as empty here.
 */
package app.gl.database

import android.database.Cursor

// Kotlin forms of CursorUtils: as Cursor extensions and as plain functions.
fun Cursor.isEmpty(): Boolean = CursorUtils.isEmpty(this)

fun Cursor.isNotEmpty(): Boolean = CursorUtils.isNotEmpty(this)

/**
 * The extension and this function would both become a static isEmpty(Cursor) on the JVM; JvmName
 * keeps their signatures apart.
 */
@JvmName("isEmptyCursor")
fun isEmpty(cursor: Cursor): Boolean = CursorUtils.isEmpty(cursor)

@JvmName("isNotEmptyCursor")
fun isNotEmpty(cursor: Cursor): Boolean = CursorUtils.isNotEmpty(cursor)
