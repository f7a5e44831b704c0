// Stand-in for com.github.barteksc.pdfviewer.PdfFile of android-pdf-viewer (not served by any
// registry): a decoded document with the size of each shown page fitted to the view.
package com.github.barteksc.pdfviewer;

import android.graphics.Bitmap;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;
import com.shockwave.pdfium.util.SizeF;

import java.util.ArrayList;
import java.util.List;

class PdfFile {

    private final PdfiumCore pdfiumCore;
    private final PdfDocument pdfDocument;
    private final int[] pages;
    private final List<SizeF> pageSizes = new ArrayList<>();

    /**
     * userPages, when given, are the document's page indexes to show, in that order; otherwise
     * every page is shown. The scroll direction and spacing are the view's business.
     */
    PdfFile(PdfiumCore pdfiumCore, PdfDocument pdfDocument, PDFView.FitPolicy pageFitPolicy, Size viewSize,
            int[] userPages, boolean swipeVertical, int spacingPx, boolean autoSpacing, boolean fitEachPage) {
        // This stub ignores swipeVertical, spacingPx and autoSpacing. The library's PdfFile uses
        // them for page offsets and document length.
        this.pdfiumCore = pdfiumCore;
        this.pdfDocument = pdfDocument;
        if (userPages != null) {
            pages = userPages;
        } else {
            pages = new int[pdfiumCore.getPageCount(pdfDocument)];
            for (int i = 0; i < pages.length; i++)
                pages[i] = i;
        }
        List<Size> originals = new ArrayList<>();
        int maxWidth = 0, maxHeight = 0;
        for (int page : pages) {
            Size size = pdfiumCore.getPageSize(pdfDocument, page);
            originals.add(size);
            maxWidth = Math.max(maxWidth, size.getWidth());
            maxHeight = Math.max(maxHeight, size.getHeight());
        }
        for (Size size : originals) {
            // Without fitEachPage the widest/tallest page sets one scale for all pages.
            float refWidth = fitEachPage ? size.getWidth() : maxWidth;
            float refHeight = fitEachPage ? size.getHeight() : maxHeight;
            float scale;
            if (pageFitPolicy == PDFView.FitPolicy.HEIGHT) {
                scale = viewSize.getHeight() / refHeight;
            } else if (pageFitPolicy == PDFView.FitPolicy.BOTH) {
                scale = Math.min(viewSize.getWidth() / refWidth, viewSize.getHeight() / refHeight);
            } else {
                scale = viewSize.getWidth() / refWidth;
            }
            pageSizes.add(new SizeF(size.getWidth() * scale, size.getHeight() * scale));
        }
    }

    int getPagesCount() {
        return pages.length;
    }

    SizeF getPageSize(int index) {
        return pageSizes.get(index);
    }

    /** Draws the shown page at index into the bitmap, filling it. */
    void renderPage(Bitmap bitmap, int index) {
        pdfiumCore.openPage(pdfDocument, pages[index]);
        pdfiumCore.renderPageBitmap(pdfDocument, bitmap, pages[index], 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    void dispose() {
        pdfiumCore.closeDocument(pdfDocument);
    }
}
