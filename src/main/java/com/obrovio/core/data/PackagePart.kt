/*
 * Value type tying a numbered part to its package id and path.
 */
package com.obrovio.core.data

data class PackagePart (val id: Int, val pkgId: String, val path: String)
