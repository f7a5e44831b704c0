// Stand-in for com.github.barteksc.pdfviewer.PDFView of android-pdf-viewer (not served by any
// registry), with what DecodingTask calls (the layout settings it reads and the two outcomes of
// decoding) and what SignDocumentActivity calls: fromFile(file).load() decodes the file through
// DecodingTask, and the view then shows its pages one under the other (no scrolling or zoom).
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.source.DocumentSource;
import com.github.barteksc.pdfviewer.source.FileSource;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.SizeF;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
    private final List<Bitmap> pages = new ArrayList<>();

    public PDFView(Context context) {
        super(context);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(new FileSource(file));
    }

    /** What to load and how; load() starts decoding. */
    public class Configurator {
        private final DocumentSource documentSource;
        private String password;

        private Configurator(DocumentSource documentSource) {
            this.documentSource = documentSource;
        }

        public Configurator password(String password) {
            this.password = password;
            return this;
        }

        public void load() {
            recycle();
            new DecodingTask(documentSource, password, null, new PdfiumCore(getContext())).decodeIntoView(PDFView.this);
        }
    }

    /** Closes the document and frees the rendered pages. */
    public void recycle() {
        for (Bitmap page : pages)
            page.recycle();
        pages.clear();
        if (pdfFile != null)
            pdfFile.dispose();
        pdfFile = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float top = 0;
        for (Bitmap page : pages) {
            canvas.drawBitmap(page, 0, top, null);
            top += page.getHeight() + spacingPx;
        }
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
        for (int i = 0; i < pdfFile.getPagesCount(); i++) {
            SizeF size = pdfFile.getPageSize(i);
            // Each page is rendered whole into one bitmap at its fitted size and held until
            // recycle. The library instead renders visible tiles as needed.
            Bitmap page = Bitmap.createBitmap(Math.max(1, (int) size.getWidth()), Math.max(1, (int) size.getHeight()), Bitmap.Config.ARGB_8888);
            pdfFile.renderPage(page, i);
            pages.add(page);
        }
        invalidate();
    }

    void loadError(Throwable t) {
        this.pdfFile = null;
        this.loadError = t;
        Log.e("PDFView", "load pdf error", t);
        invalidate();
    }
}
