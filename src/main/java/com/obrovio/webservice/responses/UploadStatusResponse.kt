package com.obrovio.webservice.responses

/**
 * Processing state of an upload package: a PackageStatus code and the rows processed out of the
 * total.
 */
class UploadStatusResponse(
    val statusId: Int,
    val processed: Int,
    val totalRegs: Int
)
