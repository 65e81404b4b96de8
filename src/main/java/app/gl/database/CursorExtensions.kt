package app.gl.database

import android.database.Cursor

// Kotlin forms of CursorUtilsKt: as Cursor extensions and as plain functions.
fun Cursor.isEmpty(): Boolean = CursorUtilsKt.isEmpty(this)

fun Cursor.isNotEmpty(): Boolean = CursorUtilsKt.isNotEmpty(this)

@JvmName("isEmptyCursor")
fun isEmpty(cursor: Cursor): Boolean = CursorUtilsKt.isEmpty(cursor)

@JvmName("isNotEmptyCursor")
fun isNotEmpty(cursor: Cursor): Boolean = CursorUtilsKt.isNotEmpty(cursor)
