package com.obrovio.webservice.responses

/**
 * Answer to a part upload: the part numbers the server holds so far, or null.
 */
class UploadDataResponse(
    val parts: List<Int>?
)
