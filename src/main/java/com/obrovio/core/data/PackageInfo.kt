/*
 * Value type holding an app id, guid string and integer code.
 */
package com.obrovio.core.data

data class PackageInfo (val appId: Long, val guid: String, val code: Int)
