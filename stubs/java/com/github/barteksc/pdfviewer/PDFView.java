// Stand-in for com.github.barteksc.pdfviewer.PDFView of android-pdf-viewer (not served by any
// registry), with what DecodingTask calls: the layout settings it reads and the two outcomes of
// decoding, which the view keeps and redraws on.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class PDFView extends View {

    /** Which side of the view a page is scaled to. */
    public enum FitPolicy { WIDTH, HEIGHT, BOTH }

    private FitPolicy pageFitPolicy = FitPolicy.WIDTH;
    private boolean swipeVertical = true;
    private int spacingPx = 0;
    private boolean autoSpacing = false;
    private boolean fitEachPage = false;
    private PdfFile pdfFile;
    private Throwable loadError;

    public PDFView(Context context) {
        super(context);
    }

    FitPolicy getPageFitPolicy() {
        return pageFitPolicy;
    }

    boolean isSwipeVertical() {
        return swipeVertical;
    }

    int getSpacingPx() {
        return spacingPx;
    }

    boolean isAutoSpacingEnabled() {
        return autoSpacing;
    }

    boolean isFitEachPage() {
        return fitEachPage;
    }

    void loadComplete(PdfFile pdfFile) {
        this.pdfFile = pdfFile;
        this.loadError = null;
        invalidate();
    }

    void loadError(Throwable t) {
        this.pdfFile = null;
        this.loadError = t;
        Log.e("PDFView", "load pdf error", t);
        invalidate();
    }
}
