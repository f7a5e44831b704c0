package com.obrovio.webservice.responses

/**
 * Result of a processed upload package: one map per row, keyed by the result fields
 * ("OI" operation id, "OT" operation type, "SEI" sync error id, "PK", "EDR" row data as JSON).
 */
class EntityDataResponse(
    val rows: List<Map<String, String?>>
)
