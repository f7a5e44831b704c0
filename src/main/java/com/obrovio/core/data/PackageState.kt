/*
 * Snapshot of a package's status code, part count, path and date.
 */
package com.obrovio.core.data

data class PackageState (val id: String, val entityId: Long, val status: Int, val parts: Int, val path: String, val date: String)
