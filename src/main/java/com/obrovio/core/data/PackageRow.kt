/*
 * Plain class, not a data class, so rows compare by identity.
 */
package com.obrovio.core.data

class PackageRow (val entityId: Long, val pkgId: String, val operationId: String,  val rowId: Int, val delete: Boolean)
