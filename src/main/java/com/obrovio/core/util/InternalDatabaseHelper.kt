/*
 * Opens or creates the local SQLite database and makes its on-disk encryption match
 * Global.DB_ENCRYPTED, with Global._DeviceId as the key. openDatabase returns the handle only
 * after checkDatabaseEncryption has read isDatabaseEncrypted's header test and then encrypted,
 * unlocked or decrypted the file.
 */
package com.obrovio.core.util

import android.content.Context
import com.obrovio.core.globals.Global
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Arrays
import kotlin.jvm.JvmStatic
import org.sqlite.database.sqlite.SQLiteDatabase

object InternalDatabaseHelper {
    @JvmStatic
    fun openDatabase(context: Context): SQLiteDatabase {
        val database = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("OBROVIO"), null)
        checkDatabaseEncryption(database)

        return database
    }

    private fun checkDatabaseEncryption(database: SQLiteDatabase) {
        val password = Global._DeviceId

        if (Global.DB_ENCRYPTED) {
            if (!isDatabaseEncrypted(database.path)) {
                database.execSQL("PRAGMA rekey='$password'")
            }

            database.execSQL("PRAGMA key='$password'")
        } else {
            if (isDatabaseEncrypted(database.path)) {
                // The current key has to be set first so the file can be read before the rekey
                // with an empty value rewrites it.
                database.execSQL("PRAGMA key='$password'")
                database.execSQL("PRAGMA rekey=''")
            }
        }
    }

    private fun isDatabaseEncrypted(databasePath: String): Boolean {
        try {
            // Header that every unencrypted SQLite file starts with
            val unencryptedString = byteArrayOf(
                'S'.code.toByte(),
                'Q'.code.toByte(),
                'L'.code.toByte(),
                'i'.code.toByte(),
                't'.code.toByte(),
                'e'.code.toByte(),
                ' '.code.toByte(),
                'f'.code.toByte(),
                'o'.code.toByte(),
                'r'.code.toByte(),
                'm'.code.toByte(),
                'a'.code.toByte(),
                't'.code.toByte(),
                ' '.code.toByte(),
                '3'.code.toByte(),
                0.toByte()
            )
            val fis = FileInputStream(File(databasePath))
            // Any 16 bytes that differ from the plain header count as encrypted. A file shorter
            // than 16 bytes leaves trailing zeros in the buffer, so it also counts as encrypted.
            val header = ByteArray(16)
            fis.read(header, 0, 16)
            fis.close()
            return !Arrays.equals(unencryptedString, header)
        } catch (e: IOException) {
            // A missing or unreadable file is treated as not encrypted.
            return false
        }
    }
}
