/*
 * Stand-in for GmsDocumentScanning of Google's ML Kit document scanner (not served by any registry
 * here): hands out the stand-in scanner client.
 */
package com.google.mlkit.vision.documentscanner;

public final class GmsDocumentScanning {
    private GmsDocumentScanning() {
    }

    public static GmsDocumentScanner getClient(GmsDocumentScannerOptions options) {
        return new GmsDocumentScanner(options);
    }
}
