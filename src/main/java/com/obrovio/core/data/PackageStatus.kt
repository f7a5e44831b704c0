/*
 * Assigns each package stage a fixed integer code from 1 to 12, with error variants interleaved.
 */
package com.obrovio.core.data

enum class PackageStatus(val status: Int) {
    Receiving(1),
    Received(2),
    Merging(3),
    MergingError(4),
    Merged(5),
    PreProcessing(6),
    PreProcessingError(7),
    PreProcessed(8),
    Processing(9),
    ProcessingError(10),
    Processed(11),
    ProcessedWithErrors(12)
}
