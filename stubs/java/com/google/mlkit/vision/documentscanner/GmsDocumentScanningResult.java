/*
 * Stand-in for GmsDocumentScanningResult of Google's ML Kit document scanner (not served by any
 * registry here): the pages of a finished scan of the stand-in GmsDocumentScanner, that is the photo
 * its camera intent wrote, or null when none was written.
 */
package com.google.mlkit.vision.documentscanner;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class GmsDocumentScanningResult {
    private final List<Page> pages;

    private GmsDocumentScanningResult(List<Page> pages) {
        this.pages = pages;
    }

    public static GmsDocumentScanningResult fromActivityResultIntent(Intent data) {
        File page = GmsDocumentScanner.pendingPage;
        GmsDocumentScanner.pendingPage = null;
        if (page == null || page.length() == 0) return null;
        return new GmsDocumentScanningResult(Collections.singletonList(new Page(Uri.fromFile(page))));
    }

    public List<Page> getPages() {
        return pages;
    }

    public static class Page {
        private final Uri imageUri;

        Page(Uri imageUri) {
            this.imageUri = imageUri;
        }

        public Uri getImageUri() {
            return imageUri;
        }
    }
}
