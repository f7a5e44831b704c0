/*
 * Packs an entity's rows and binary files into a zip, uploads it in parts and polls the server
 * until it has processed them, then returns a copy of the entity rebuilt from the server's result.
 * send builds the package through convertToPkgSendEntityData, createPackageFile and getBlobFiles.
 * It records the package state, row links and parts through PackageStoreManager, uploads the parts
 * on a thread pool and hands off to getResponse, which polls getStatus and fetches the result.
 * sendPendingData resumes from that stored state after an interruption. success clears it for one
 * entity and reset wipes it along with the cache directories.
 */
package com.obrovio.core.managers

import android.content.Context
import com.obrovio.core.data.CustomFile
import com.obrovio.core.data.PackagePart
import com.obrovio.core.data.PackageRow
import com.obrovio.core.data.PackageStatus
import com.obrovio.core.data.pkg.PkgSendEntityData
import com.obrovio.core.globals.Global
import com.obrovio.core.util.FilesUtil
import com.obrovio.data.Configuration
import com.obrovio.data.services.entities.EntityRow
import com.obrovio.data.services.entities.EntityVersion
import com.obrovio.data.services.entities.FieldVersion
import com.obrovio.data.services.token.SecurityToken
import com.obrovio.utils.DateTime
import com.obrovio.utils.Regex
import com.obrovio.utils.serializer.JsonHelper
import com.obrovio.webservice.responses.EntityDataResponse
import com.obrovio.webservice.responses.UploadDataResponse
import com.obrovio.webservice.responses.UploadStatusResponse
import com.obrovio.webservice.rest.RestException
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

open class PackageSenderManager(private val context: Context) {
    /**
     * Created lazily on first use and shared by the worker threads in sendPackages.
     */
    private val dbMgr: PackageStoreManager by lazy { PackageStoreManager(context) }
    /**
     * Optional observer called from getResponse while the server reports progress after merging.
     * When it is null, no notifications are sent.
     */
    private var sendDataListener: SendDataListener? = null

    /**
     * A File that carries its 1-based part number, so the index travels with the path into the
     * upload threads and the PackagePart records.
     */
    private class FilePart(filename: String, val part: Int) : File(filename)

    /**
     * Runs the whole upload on the calling thread and blocks while polling. It returns the rebuilt
     * entity or null. Any exception is logged and turned into null, including a failed part, an
     * IOException while zipping or a non-404 status error. State already written to the store is
     * left in place for sendPendingData.
     */
    fun send(entity: EntityVersion): EntityVersion? {
        return try {
// Generamos el id del paquete
            val pkgId = generatePackageId()

            AMPLogManager.info("Paquete - Id: $pkgId")

// Creamos el fichero comprimido del paquete con el json y los ficheros binarios, y lo dividimos si es mayor de 5MB
            val pkgFile = createPackageFile(entity, pkgId) ?: return null
            // Packages above MAX_PKG_SIZE are handed to FilesUtil.splitFile. Smaller ones go up as
            // a single part.
            val pkgSize = FilesUtil.getFileSize(pkgFile)
            val pkgParts = if (pkgSize > MAX_PKG_SIZE) FilesUtil.splitFile(
                pkgFile,
                MAX_PKG_SIZE
            ) else arrayOf(pkgFile)

            AMPLogManager.info("Paquete - Tamaño: $pkgSize Partes: ${pkgParts.size}")

// Creamos la lista de PK de la tabla PackageRows
            dbMgr.insertPackageRows(entity.rows.map {
                PackageRow(
                    entity.identity.long,
                    pkgId,
                    it.getColumnValue("\$operation_id"),
                    it.rowId,
                    it.getColumnValue("\$delete") == "true"
                )
            }.toTypedArray())

// Creamos el estado del paquete en la tabla PackageState
            dbMgr.insertPackageState(
                context,
                pkgId,
                entity.identity.long,
                1,
                pkgParts.size,
                pkgFile.path
            )

// Recorremos la lista de ficheros del paquete
            val completePkgParts = pkgParts.mapIndexed { index, file ->
                FilePart(file.path, index + 1)
            }.toTypedArray()
            // Every part is recorded before any upload, so parts not yet confirmed stay listed if
            // the process stops. sendPackages removes each record once its part is accepted.
            for (completePkgPart in completePkgParts) // Creamos la parte de cada fichero en la tabla PackagePart
                dbMgr.insertPackagePart(
                    context,
                    completePkgPart.part,
                    pkgId,
                    completePkgPart.path
                )

// Enviamos cada parte del fichero
            AMPLogManager.info("Paquete - Envío del fichero")
            // Parts are numbered 1..n by mapIndexed, and n is sent as the total with each part.
            val packageSend = sendPackages(pkgId, completePkgParts)
            AMPLogManager.info("Paquete - Envío del fichero: $packageSend")
            // A partial upload counts as failure. The exception is caught below, and the unsent
            // parts stay recorded for a later sendPendingData.
            if (!packageSend) throw Exception("No se ha podido enviar todo el paquete")

// Devolvemos la entidad con los datos obtenidos
            getResponse(entity, pkgFile, pkgId)
        } catch (e: Exception) {
            AMPLogManager.error(Global.getStackTraceLog(LOG_TAG, e))
            null
        }
    }

    fun isDataPending(entityId: Long) = dbMgr.isDataPending(context, entityId)

    /**
     * Resumes an interrupted send from the stored state. If the local or server status is already
     * Received or later, it goes straight to polling. If every recorded part file is still on
     * disk, it re-uploads them and then polls. Otherwise it clears the stored records for the
     * entity and returns null.
     */
    fun sendPendingData(entity: EntityVersion): EntityVersion? {
        return try {
            val pkgState = dbMgr.getEntityPackageState(context, entity.identity.long)
            if (pkgState != null) {
                val pkgId = pkgState.id

                AMPLogManager.info("Paquete - Id: $pkgId - Estado: ${pkgState.status}")

                // Statuses are compared numerically, so this also covers every status ranked above
                // Received.
                if (pkgState.status >= PackageStatus.Received.status)
// Devolvemos la entidad con los datos obtenidos
                    return getResponse(entity, File(pkgState.path), pkgId)

                val packageStateId = try {
                    getStatus(pkgId).statusId
                } catch (e: RestException) {
                    // A 404 means the server has no record of the package, so it is treated as
                    // still receiving and the parts are sent again. Other REST errors reach the
                    // outer catch and yield null.
                    if (e.httpCode == 404) PackageStatus.Receiving.status else throw e
                }
                if (packageStateId >= PackageStatus.Received.status)
// Devolvemos la entidad con los datos obtenidos
                    return getResponse(entity, File(pkgState.path), pkgId)

                // The original part count is passed on, so each re-sent part keeps its "part#k.n"
                // name even though only unconfirmed parts remain in the table.
                val pkgParts = pkgState.parts
                val packageParts = dbMgr.getPackageParts(context, pkgId)
                // This check fails when no part records exist or any recorded file is gone. In
                // either case the package cannot be re-sent, so its state, row links and part
                // records are removed.
                if (existsAllPackageParts(packageParts)) {
                    val filePacks = packageParts.map { FilePart(it.path, it.id) }.toTypedArray()
                    if (!sendPackages(pkgId, filePacks, pkgParts))
                        throw Exception("No se ha podido enviar todo el paquete")

// Devolvemos la entidad con los datos obtenidos
                    getResponse(entity, File(pkgState.path), pkgId)
                } else {
                    dbMgr.deletePackageState(context, entity.identity.long)
                    dbMgr.deletePackageRows(context, entity.identity.long)
                    dbMgr.deletePackageParts(context, pkgState.id)

                    AMPLogManager.warn("Paquete - No se han encontrado todos los ficheros.")

                    null
                }
            } else null
        } catch (e: Exception) {
            AMPLogManager.error(Global.getStackTraceLog(LOG_TAG, e))
            null
        }
    }

    fun setSendDataListener(sendDataListener: SendDataListener) {
        this.sendDataListener = sendDataListener
    }

    /**
     * Removes every trace of a finished package for this entity, including the result file cached
     * by saveResult. It does nothing when no state is stored.
     */
    fun success(entityId: Long) {
        val pkgState = dbMgr.getEntityPackageState(context, entityId)
        if (pkgState != null) {
// Eliminamos el estado del paquete
            dbMgr.deletePackageState(context, entityId)

// Eliminamos las PK de la tabla PackageRows
            dbMgr.deletePackageRows(context, entityId)

// Eliminamos las partes del paquete de la tabla PackageParts
            dbMgr.deletePackageParts(context, pkgState.id)

// Eliminamos el resultado local
            deleteResult(pkgState.id)
        }
    }

    /**
     * Deletes both cache directories and drops the three package tables, discarding pending
     * packages for all entities.
     */
    fun reset() {
        val tmpDir = File(context.cacheDir, PKG_DIR_NAME)
        if (tmpDir.exists()) FilesUtil.deleteDirectory(tmpDir)

        val resultDir = File(context.cacheDir, RESULT_DIR_NAME)
        if (resultDir.exists()) FilesUtil.deleteDirectory(resultDir)

        dbMgr.dropPackageStateTable()
        dbMgr.dropPackagePartsTable()
        dbMgr.dropPackageRowsTable()
    }

    /**
     * These are open hooks for subclasses. When getSecurityToken returns a token, upload,
     * getStatus and getResult use Global's web service manager with that token instead of
     * ServiceManager.
     */
    protected open fun getClientId() = Global.getCurrentUser().client

    protected open fun getUserLogin(): String = Global.getCurrentUser().login

    protected open fun getSecurityToken(): SecurityToken? = null

    /**
     * Polls getStatus until the status reaches Processed or an error status ends the loop, and
     * saves each new status to the store. A 404 clears the stored records and returns null. Any
     * other REST error is rethrown. On Processed or ProcessedWithErrors, the server result is
     * fetched and turned into a new entity.
     */
    private fun getResponse(entity: EntityVersion, pkgFile: File, pkgId: String): EntityVersion? {
// Esperamos hasta recibir el paquete y obtener su estado
        var statusId = 0
        // The delay doubles after each poll and resets to 500 ms once it passes 10000. The sleeps
        // run 100, 200 … 6400 ms, then cycle 500, 1000, 2000, 4000, 8000 ms.
        var time: Long = 100
        do {
            var status: UploadStatusResponse
            try {
                status = getStatus(pkgId)
                // The store is written only when the status changes, not on every poll.
                if (statusId != status.statusId) {
                    statusId = status.statusId
                    dbMgr.updatePackageState(context, pkgId, statusId)

                    AMPLogManager.info("Paquete - Estado: $statusId")
                }
            } catch (e: RestException) {
                if (e.httpCode == 404) {
                    dbMgr.deletePackageState(context, entity.identity.long)
                    dbMgr.deletePackageRows(context, entity.identity.long)
                    dbMgr.deletePackageParts(context, pkgId)

                    AMPLogManager.warn("Paquete - No se ha encontrado el paquete $pkgId en el servidor")
                } else throw e

                return null
            }
            // MergingError leaves the loop at once, skipping the zip deletion and the listener
            // call below.
            if (statusId == PackageStatus.MergingError.status) break

// Cada vez que pasemos por aquí notificaremos el avance de la fusión, prescindiendo del tipo de proceso
            if (statusId >= PackageStatus.Merged.status) {
// Borraremos el paquete generado al recibir el primer estado posterior a la fusión
                if (pkgFile.exists()) File(pkgFile.path).delete()

// Si se ha producido un error, salimos del bucle
                if (statusId == PackageStatus.PreProcessingError.status ||
                    statusId == PackageStatus.ProcessingError.status
                ) break

                if (sendDataListener != null)
                    // The listener is called on every poll from Merged on, even when the status is
                    // unchanged, with the server's processed and total counts.
                    sendDataListener!!.onDataProgress(statusId, status.processed, status.totalRegs)
            }

            Thread.sleep(time)

            time *= 2
            if (time > 10000) time = 500
        } while (statusId < PackageStatus.Processed.status)

// Obtenemos el resultado de la operación
        if (statusId == PackageStatus.Processed.status ||
            statusId == PackageStatus.ProcessedWithErrors.status
        ) {
            // Up to 5 attempts are made. A result already cached on disk is used without calling
            // the server.
            val entityDataResponse = getResult(pkgId, 5)
            return if (entityDataResponse != null) updateEntityWithPkgSendEntityData(
                entity,
                entityDataResponse
            )
            else null
        }

        // On any of the three error statuses the local records are removed so the package is not
        // resumed, and the caller gets null.
        if (statusId == PackageStatus.MergingError.status ||
            statusId == PackageStatus.PreProcessingError.status ||
            statusId == PackageStatus.ProcessingError.status
        ) {
            dbMgr.deletePackageState(context, entity.identity.long)
            dbMgr.deletePackageRows(context, entity.identity.long)
            dbMgr.deletePackageParts(context, pkgId)

            AMPLogManager.warn("Paquete - Entidad: ${entity.name} Estado: $statusId")
        }

        return null
    }

    @Throws(Exception::class)
    private fun getResult(pkgId: String, attempts: Int = 1): EntityDataResponse? {
        var entityDataResponse = getSavedResult(pkgId)
        if (entityDataResponse == null) {
            for (i in 1..attempts) try {
                // This resolves to the single-argument overload below, which calls the service,
                // because Kotlin prefers the candidate that needs no default argument.
                entityDataResponse = getResult(pkgId)
                // The result is cached before returning, so a later resume can read it from disk
                // instead of the server.
                saveResult(pkgId, entityDataResponse)
                break
            } catch (e: Exception) {
                if (i == attempts) throw e
                else Thread.sleep(100)
            }
        }

        return entityDataResponse
    }

    /**
     * Uploads the given parts concurrently on N_THREADS threads and returns true only when every
     * one is accepted. totalParts defaults to the array size, but a resume passes the original
     * count. An empty array returns false.
     */
    private fun sendPackages(
        pkgId: String,
        filePacks: Array<FilePart>,
        totalParts: Int = filePacks.size
    ): Boolean {
        if (filePacks.isEmpty()) return false

        // Contador compartido entre los hilos del pool
        val successSent = AtomicInteger()
        val pool = Executors.newFixedThreadPool(N_THREADS) as ThreadPoolExecutor
        for (filePack in filePacks) {
            // Each task deletes the part file and its PackagePart record only after the server
            // accepts it, so a later resume sees only the parts still owed. An exception is logged
            // for that part and leaves the counter short.
            pool.execute {
                try {
                    val part = filePack.part
                    val packageSend = sendPackage(pkgId, filePack, part, totalParts, MAX_SEND_ATTEMPTS)
                    if (packageSend) {
                        filePack.delete()
                        dbMgr.deletePackagePart(context, part, pkgId)
                        successSent.getAndIncrement()
                    }
                } catch (e: Exception) {
                    AMPLogManager.error(Global.getStackTraceLog(LOG_TAG, e))
                }
            }
        }
        pool.shutdown()
        try {
            // Waits at most five minutes. Tasks still running at that point are not reflected in
            // the returned value.
            pool.awaitTermination(5, TimeUnit.MINUTES)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        // The count is compared with the parts passed in, not with totalParts. A resume with 2 of
        // 5 parts left succeeds when both are accepted.
        return successSent.get() == filePacks.size
    }

    /**
     * Uploads one part, retrying up to attempts times, under a name such as "<pkgId>.part#2.3" for
     * part 2 of 3. The part counts as accepted when the response lists its number or has no
     * response or part list. An error message containing "El estado del paquete" also counts as
     * accepted. The last other failure is rethrown.
     */
    @Throws(Exception::class)
    private fun sendPackage(
        pkgId: String,
        pkg: File,
        part: Int,
        totalParts: Int,
        attempts: Int
    ): Boolean {
        for (i in 1..attempts) {
            try {
                val uploadDataResponse = upload("$pkgId.part#$part.$totalParts", pkg)
                return uploadDataResponse?.parts?.contains(part) ?: true
            } catch (e: Exception) {
                if (e is RestException && e.errorResponse?.message?.contains(
                        "El estado del paquete"
                    ) == true
                ) return true
                else {
                    if (i == attempts) throw e
                }
            }
        }

        // Only reached when attempts is zero or less, since every failing pass ends in a return or
        // a throw.
        return false
    }

    /**
     * Builds the upload payload. Each field name gets a short alias from getAlias, and each row
     * becomes an alias-to-value map. Returns null when the entity has no rows, so send returns
     * null without creating any package.
     */
    private fun convertToPkgSendEntityData(entity: EntityVersion): PkgSendEntityData? {
        val pkgSendEntityData =
            PkgSendEntityData(entity.name, entity.identity.long, entity.idEntityVersion.long)
        if (entity.rows != null && entity.rows.size > 0) {
            val binaryNames: MutableList<String> = ArrayList()
            val fieldNames: HashMap<String, String> = HashMap()

            var index = 0
            for (fieldVersion in entity.columns) {
// Añadimos los nombres de los campos binarios
                if (fieldVersion.fieldType == "BINARY") binaryNames.add(fieldVersion.name)

// Añadimos el alias y el nombre de cada campo
                fieldNames[getAlias(index)] = fieldVersion.name
                index++
            }

            // Six hidden fields follow the entity's columns. With three columns aliased a to c,
            // they take d through i in this order.
            fieldNames[getAlias(index)] = "\$HDN_DateTime"
            fieldNames[getAlias(index + 1)] = "\$HDN_XCoord"
            fieldNames[getAlias(index + 2)] = "\$HDN_YCoord"
            fieldNames[getAlias(index + 3)] = "\$PK"
            fieldNames[getAlias(index + 4)] = "\$action_operation"
            fieldNames[getAlias(index + 5)] = "\$operation_id"

            pkgSendEntityData.fieldNames = fieldNames

// Añadimos los registros con el alias de cada campo
            val reverseFieldNames: MutableMap<String?, String?> = HashMap()
            // Inverse map from field name to alias, used to key each row value.
            for ((key, value) in fieldNames) reverseFieldNames[value] = key

            val rows: MutableList<HashMap<String?, String?>> = ArrayList()
            for (i in entity.rows.indices) {
                val values: HashMap<String?, String?> = HashMap()

                val operationId = entity.rows[i].getColumnValue("\$operation_id")
                for (column in entity.rows[i].getColumns()) {
// Ignoramos la columna de eliminar
                    if (column.name == "\$delete") continue

                    // A non-empty binary value is replaced by "<operation id>_<column>.<ext>", the
                    // same name getBlobFiles gives the file in the zip.
                    if (binaryNames.contains(column.name) && !column.value.isNullOrEmpty()) {
                        var filename = operationId + "_" + column.name
                        val extension = FilesUtil.getFileExtension(column.value)
                        if (extension!!.isNotEmpty()) filename += ".$extension"
                        values[reverseFieldNames[column.name]] = filename
                    } else {
                        var value = column.value
                        // Values in the form dd/MM/yyyy HH:mm:ss are converted by
                        // DateTime.getNETDateTime using the Configuration offset setting. Other
                        // values are sent unchanged.
                        if (Regex.validate("^\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}$", value))
                            value = DateTime.getNETDateTime(value, Configuration.isUseDatetimeOffset())
                        values[reverseFieldNames[column.name]] = value
                    }
                }

                when (entity.xmlRowState[i] as String?) {
                    "Added" -> values[reverseFieldNames["\$action_operation"]] = "I"
                    "Modified" -> values[reverseFieldNames["\$action_operation"]] = "U"
                }

                rows.add(values)
            }

            pkgSendEntityData.rows = rows.toTypedArray()

            return pkgSendEntityData
        }

        return null
    }

    /**
     * Produces letter names in the style of spreadsheet columns. For example, 0 is "a", 25 is "z",
     * 26 is getAlias(0) plus 'a', which is "aa", and 52 is "ba". Negative input is the recursion's
     * base case and yields "".
     */
    private fun getAlias(i: Int): String {
        if (i < 0) return ""

        return getAlias(i / 26 - 1) + (97 + i % 26).toChar()
    }

    /**
     * Writes the payload JSON to the pkg cache directory, zips it with the binary files as
     * "<pkgId>.zip" and returns the zip. The finally block deletes the JSON file whether
     * compression succeeds or fails, and an IOException is rethrown to send.
     */
    private fun createPackageFile(entity: EntityVersion, pkgId: String): File? {
// Convertimos la estructura de la entidad a un objeto válido para la API
        val pkgSendEntityData = convertToPkgSendEntityData(entity) ?: return null

// Convertimos el objeto a json y lo introducimos en un fichero
        val json = JsonHelper.toJson(pkgSendEntityData)

        val directory = File(context.cacheDir, PKG_DIR_NAME)
        if (!directory.exists()) directory.mkdirs()

        val entityFile = File(directory, entity.identity.string + ".json")
        val zipFile = File(directory, "$pkgId.zip")
        try {
            FilesUtil.saveTextFile(entityFile, json)

// Obtenemos los ficheros binarios de la entidad
            val binaryFiles = getBlobFiles(entity)

// Comprimimos la entidad con los datos binarios
            FilesManager.compress(arrayOf(entityFile, *binaryFiles), zipFile)
        } catch (ioException: IOException) {
            throw ioException
        } finally {
            if (entityFile.exists()) entityFile.delete()
        }

        return zipFile
    }

    /**
     * Builds the id as "clientId#login#random UUID". A client id of 0 or an empty login is logged
     * and returns an empty id instead of throwing.
     */
    private fun generatePackageId(): String {
        if (getClientId() == 0) {
            AMPLogManager.warn("Paquete - Id cliente 0")
            return ""
        }
        if (getUserLogin().isEmpty()) {
            AMPLogManager.warn("Paquete - Login de usuario vacío")
            return ""
        }
        return "${getClientId()}#${getUserLogin()}#${UUID.randomUUID()}"
    }

    /**
     * Collects the files named by non-empty binary column values, setting each CustomFile's name
     * to match the name written into the JSON. Values whose file does not exist are left out.
     */
    private fun getBlobFiles(entity: EntityVersion): Array<File> {
// Obtenemos los nombres de los campos binarios
        val binaryNames = getBlobNames(entity)

        val files: MutableList<File> = ArrayList()
        val rows = entity.rows
        if (rows != null && rows.size > 0) for (row in rows) {
            val operationId = row.getColumnValue("\$operation_id")
            for (column in row.columns) {
                if (!column.value.isNullOrEmpty() && binaryNames.contains(column.name)) {
                    val file = CustomFile(column.value)
                    if (file.exists()) {
                        var filename = operationId + "_" + column.name
                        val extension = file.extension
                        if (extension.isNotEmpty()) filename += ".$extension"
                        file.name = filename
                        files.add(file)
                    }
                }
            }
        }

        return files.toTypedArray()
    }

    private fun getBlobNames(entity: EntityVersion): Array<String> {
        val columns = entity.columns
        val blobColumns = columns.filter { fieldVersion: FieldVersion -> fieldVersion.fieldType == "BINARY" }
        val binaryNames = ArrayList<String>(blobColumns.size)
        for (assetField in blobColumns) binaryNames.add(assetField.name)

        return binaryNames.toTypedArray()
    }

    /**
     * Returns a clone of the entity whose serialized rows are replaced by the rows built from the
     * server response.
     */
    @Suppress("UNCHECKED_CAST")
    private fun updateEntityWithPkgSendEntityData(
        entity: EntityVersion,
        entityDataResponse: EntityDataResponse
    ): EntityVersion {
        val entityVersion = entity.clone()
        entityVersion.clearRows()

        val serializedEntity = entityVersion.xmlDataSerialized.entity
        serializedEntity.rows =
            ArrayList(convertToEntityRows(entity.name, entityDataResponse))

        return entityVersion
    }

    /**
     * Maps each response row's keys to columns: OI becomes $operation_id, OT becomes
     * $action_operation, PK and SEI become $PK, and EDR supplies the data columns. Empty values
     * are skipped. SEI ids get the "SYNCERROR_1SYNCERROR_" prefix unless they already start with
     * it.
     */
    private fun convertToEntityRows(
        entityName: String,
        entityDataResponse: EntityDataResponse
    ): List<EntityRow> {
        val rows: MutableList<EntityRow> = ArrayList()
        for (propertyValues in entityDataResponse.rows) {
            val entityRow = EntityRow(entityName)
            var pkResult = true
            var pkEdo = true
            for ((key, value) in propertyValues) {
                if (value.isNullOrEmpty()) continue

                when (key) {
                    "OI" ->
                        entityRow.addColumn("\$operation_id", value)
                    "OT" ->
                        entityRow.addColumn("\$action_operation", value)
                    "SEI" -> {
                        var operationId = value
                        if (operationId?.startsWith("SYNCERROR_1SYNCERROR_") == false)
                            operationId = "SYNCERROR_1SYNCERROR_$operationId"

                        entityRow.addColumn("\$PK", operationId)

                        pkEdo = false
                    }
                    "PK" ->
                        entityRow.addColumn("\$PK", value)
                    "EDR" -> {
                        // EDR holds a JSON object of column name to value. Values matching an ISO
                        // timestamp with milliseconds and an offset are rewritten by
                        // convertDateTime.
                        val edr = JsonHelper.fromJson(
                            value,
                            HashMap::class.java
                        ) as HashMap<*, *>
                        for ((edrKey, edrValue) in edr) {
                            var valueEdr: Any? = edrValue
                            val valueText = edrValue!!.toString()
                            if (Regex.validate(
                                    "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{1,3}\\+\\d{2}:\\d{2}$",
                                    valueText
                                )
                            ) valueEdr = convertDateTime(edrKey.toString(), valueText)
                            entityRow.addColumn(edrKey.toString(), valueEdr)
                        }
                        pkResult = false
                    }
                }
            }
            // $PK is kept only for rows that had an EDR or SEI entry. A row with just a plain PK
            // loses it.
            if (pkResult && pkEdo) entityRow.deleteColumn("\$PK")
            rows.add(entityRow)
        }

        return rows
    }

    /**
     * $HDN_DateTime keeps its milliseconds in the form dd/MM/yyyy HH:mm:ss.SSS. Other dates become
     * dd/MM/yyyy HH:mm:ss and are parsed with the zone pattern only when the configuration flag is
     * set.
     */
    private fun convertDateTime(key: String, value: String): String =
        if (key == "\$HDN_DateTime") DateTime.convertDateTime(
            value,
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "dd/MM/yyyy HH:mm:ss.SSS"
        )
        else if (Configuration.isUseDatetimeOffsetGet()) DateTime.convertDateTime(
            value,
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "dd/MM/yyyy HH:mm:ss"
        ) else DateTime.convertDateTime(
            value,
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "dd/MM/yyyy HH:mm:ss"
        )

    private fun fillEntityRowColumns(entity: EntityVersion, pkgId: String) {
        val packageRows = dbMgr.getPackageRows(context, entity.identity.long, pkgId)
        for (row in entity.rows!!) {
            var packageRow: PackageRow? = null
            for (pr in packageRows) if (pr.operationId == row.getColumnValue("\$operation_id")) {
                packageRow = pr
                break
            }
            if (packageRow != null) {
                row.rowId = packageRow.rowId
                row.setColumnValue("\$delete", packageRow.delete.toString())
            }
        }
    }

    /**
     * Reads the cached result for this package. A missing, empty or unparsable file yields null,
     * so getResult falls back to the server.
     */
    private fun getSavedResult(pkgId: String): EntityDataResponse? {
        val directory = File(context.cacheDir, RESULT_DIR_NAME)
        val resultFile = File(directory, pkgId)
        var entityDataResponse: EntityDataResponse? = null
        if (resultFile.exists() && resultFile.length() > 0) {
            entityDataResponse = try {
                JsonHelper.fromJson(
                    FilesUtil.readTextFile(resultFile),
                    EntityDataResponse::class.java
                )
            } catch (e: Exception) {
                null
            }
        }

        return entityDataResponse
    }

    /**
     * Stores the result as JSON under the package id, creating the result directory if needed.
     * deleteResult removes the file, and success calls deleteResult.
     */
    @Throws(IOException::class)
    private fun saveResult(pkgId: String, entityDataResponse: EntityDataResponse) {
        val directory = File(context.cacheDir, RESULT_DIR_NAME)
        if (!directory.exists()) directory.mkdirs()

        val entityFile = File(directory, pkgId)
        val json = JsonHelper.toJson(entityDataResponse)
        FilesUtil.saveTextFile(entityFile, json)
    }

    private fun deleteResult(pkgId: String) {
        val directory = File(context.cacheDir, RESULT_DIR_NAME)
        if (directory.exists()) {
            val entityFile = File(directory, pkgId)
            if (entityFile.exists()) entityFile.delete()
        }
    }

    /**
     * Returns false for an empty list, so a package with no recorded parts is never re-sent.
     */
    private fun existsAllPackageParts(packageParts: Array<PackagePart>): Boolean {
        if (packageParts.isNullOrEmpty()) return false
        for (packagePart in packageParts) {
            val file = File(packagePart.path)
            if (!file.exists()) return false
        }

        return true
    }

    @Throws(Exception::class)
    private fun upload(filename: String, file: File): UploadDataResponse? {
        val securityToken = getSecurityToken()
        return if (securityToken == null) ServiceManager.upload(filename, file)
        else Global.getWebServiceManager().upload(securityToken, filename, file)
    }

    @Throws(Exception::class)
    private fun getStatus(pkgId: String): UploadStatusResponse {
        val securityToken = getSecurityToken()
        return if (securityToken == null) ServiceManager.getStatus(pkgId)
        else Global.getWebServiceManager().getStatus(securityToken, pkgId)
    }

    @Throws(Exception::class)
    private fun getResult(pkgId: String): EntityDataResponse {
        val securityToken = getSecurityToken()
        return if (securityToken == null) ServiceManager.getResult(pkgId)
        else Global.getWebServiceManager().getResult(securityToken, pkgId)
    }

    /**
     * Called on the thread running send or sendPendingData, once per poll from the Merged status
     * on.
     */
    interface SendDataListener {
        fun onDataProgress(statusId: Int, processed: Int, total: Int)
    }

    companion object {
        private const val MAX_PKG_SIZE = 5 * 1024 * 1024L // 5 MB
        /**
         * N_THREADS and MAX_SEND_ATTEMPTS set the upload concurrency and per-part retries in
         * sendPackages. Its five-minute wait covers all parts together.
         */
        private const val N_THREADS = 5
        private const val MAX_SEND_ATTEMPTS = 5
        private const val LOG_TAG = "Paquete"
        private const val PKG_DIR_NAME = "pkg"
        private const val RESULT_DIR_NAME = "result"
    }
}
