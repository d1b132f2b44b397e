// Stand-in for SQLCipher's SQLiteConstraintException: raised when an insert or update breaks a
// constraint.
package net.sqlcipher.database

import android.database.SQLException

class SQLiteConstraintException(message: String?) : SQLException(message)
