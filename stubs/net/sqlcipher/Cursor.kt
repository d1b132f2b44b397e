// Stand-in for SQLCipher's Cursor: Android's cursor under SQLCipher's type.
package net.sqlcipher

import android.database.CursorWrapper

interface Cursor : android.database.Cursor

internal class WrappedCursor(cursor: android.database.Cursor) : CursorWrapper(cursor), Cursor
