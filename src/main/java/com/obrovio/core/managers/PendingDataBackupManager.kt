package com.obrovio.core.managers

import android.content.Context
import com.obrovio.core.globals.Global
import com.obrovio.core.util.FilesUtil
import java.io.File
import org.sqlite.database.sqlite.SQLiteDatabase

/**
 * Builds a zip of pending rows and the files their BINARY fields point to.
 */
object PendingDataBackupManager {

    /**
     * Creates a zip file containing a backup of the database and required BINARY files
     */
    fun createBackup(context: Context) : File {
        val backupDir = context.getDatabasePath(BACKUP_DIR)
        if (!backupDir.exists()) {
            backupDir.mkdir()
        }

        try {
            val dbFile = createBackupDbFile(context, backupDir)
            val blobFiles = createBackupBlobFiles(backupDir, dbFile)
            val filesToCompress = mutableListOf(dbFile)
            filesToCompress.addAll(blobFiles)

            // The name comes from the current time in milliseconds, so two backups in the same
            // millisecond would share a path.
            val zipPath = File(backupDir, "${System.currentTimeMillis()}.zip")

            FilesManager.compress(filesToCompress.toTypedArray(), zipPath)

            return zipPath
        }
        catch (e: Exception) {
            throw e
        }
        finally {
            // Runs on success and failure alike, removing the temporary database and file copies
            // while keeping finished zips.
            deleteFiles(backupDir)
        }
    }

    /**
     * Returns a SQLite file containing the inserted or ready-to-send rows of all the application's entities
     */
    private fun createBackupDbFile(context: Context, backupDir: File) : File {

        val dbFile = File(backupDir, "${System.currentTimeMillis()}.sqlite")
        if (!dbFile.exists()) {
            SQLiteDatabase
                .openOrCreateDatabase(dbFile, null)
                .close()
        }

        val ds = Global.getDatabaseManager(context)

        ds.inTransaction { cn ->
            val entities = cn.entityNames

            // Attaches the backup file only if some entity has rows; otherwise the returned
            // database stays empty.
            if (cn.getRowsCount(entities) > 0) {
                cn.execSQL("ATTACH DATABASE '${dbFile.absolutePath}' AS $BACKUP_SCHEMA_NAME")

                entities.forEach {
                    // Tables are copied only when they hold rows with operation 'I' or marked
                    // ready to send, so the backup holds just unsent data.
                    if (cn.check("SELECT 1 FROM $it WHERE [\$action_operation] = 'I' or [\$ready_to_send] = 'true' LIMIT 0,1"))
                        cn.execSQL("CREATE TABLE IF NOT EXISTS ${BACKUP_SCHEMA_NAME}.$it AS SELECT * FROM $it WHERE [\$action_operation] = 'I' or [\$ready_to_send] = 'true'")
                }
            }
        }
        return dbFile
    }

    /**
     * Returns copies of the files referenced by BINARY fields in the backup database
     * that still exist in the device's file system.
     */
    private fun createBackupBlobFiles(backupDir: File, dbFile: File) : Array<File> {

        // The temporary database opens with the device id as password only when the main database
        // is encrypted.
        val password = if (Global.DB_ENCRYPTED) Global._DeviceId else ""

        val tempDatabaseManager = DatabaseManager(dbFile.path, password)

        val compressedFiles: ArrayList<File> = ArrayList()

        val tables = tempDatabaseManager.getEntityNames()

        // get all entities meta data
        val entities = EntityManager.getEntities()

        tables.forEach {
            // Tables with no matching entity metadata are skipped, so their files are not copied.
            val entity = entities.firstOrNull { e -> e.name == it }

            //verify entity
            if (entity != null){

                // get BINARY fields
                val binaryFields = entity.columns.filter { f -> f.fieldType == "BINARY" }
                val binaryColumns  = binaryFields.map { c -> c.name }.joinToString { c -> c }

                // get rows with BINARY fields
                if (binaryColumns.isNotEmpty()) {
                    val query = "SELECT $binaryColumns FROM $it"
                    val rows = tempDatabaseManager.executeSelect(query)

                    // check files and copy them
                    rows.forEach { row ->
                        row.values.forEach { filePath ->
                            val compressedFile = createBackupBlobFile(backupDir, filePath)
                            compressedFile?.let { compressedFiles.add(it) }
                        }
                    }
                }
            }
        }

        return compressedFiles.toTypedArray()
    }

    /**
     * Copies a single BINARY field file into the backup directory
     */
    private fun createBackupBlobFile(backupDir: File, binaryFilePath: String?) : File? {
        if (binaryFilePath != null && binaryFilePath.isNotEmpty()) {
            val file = File(binaryFilePath)
            if (file.exists()) {
                // Copies land under the file's bare name, so two sources with the same name
                // overwrite each other.
                val destfile = File(backupDir, file.name)
                if (FilesUtil.copyFile(file, destfile)) {
                    return destfile
                }
            }
        }
        return null
    }

    /**
     * Deletes all files other than non-empty .zip backup files
     */
    private fun deleteFiles(backupDir: File) {
        // Keeps only non-empty .zip files; empty zips from a failed compress are removed.
        val filesToDelete = backupDir.listFiles { file -> !file.name.endsWith(".zip") || file.length() == 0L }

        filesToDelete?.forEach {
            it.delete()
        }
    }
}

private const val BACKUP_DIR = "backup"
private const val BACKUP_SCHEMA_NAME = "backup"
