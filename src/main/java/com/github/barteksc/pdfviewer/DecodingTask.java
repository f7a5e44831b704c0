/*
 * Decodes a PDF off the calling thread and hands the result to the PDFView that requested it. The
 * constructor stores the source, password, page selection and Pdfium core. decodeIntoView then
 * opens the document and builds a PdfFile sized to the view's current width and height. Failures
 * go to the view's loadError and a finished PdfFile goes to its loadComplete.
 */
package com.github.barteksc.pdfviewer;

import androidx.lifecycle.LifecycleOwner;

import com.github.barteksc.pdfviewer.source.DocumentSource;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;

import ro.andob.rapidroid.Run;
import ro.andob.rapidroid.Supplier;
import ro.andob.rapidroid.future.Future;

/**
 * Async task used to decode PDF document
 */
class DecodingTask {

    private final DocumentSource docSource;

    private final int[] userPages;

    private final String password;

    private final PdfiumCore pdfiumCore;

    DecodingTask(DocumentSource docSource, String password, int[] userPages, PdfiumCore pdfiumCore) {
        this.docSource = docSource;
        this.userPages = userPages;
        this.password = password;
        this.pdfiumCore = pdfiumCore;
    }

    public void decodeIntoView(PDFView pdfView) {
        // The work runs inside the async supplier, so layout values such as width, height, spacing
        // and fit policy are read when the task runs, not when it is created.
        Future future = Run.async((Supplier<PdfFile>) () -> {
            PdfDocument pdfDocument = docSource.createDocument(pdfView.getContext(), pdfiumCore, password);
            Size size = new Size(pdfView.getWidth(), pdfView.getHeight());
            PdfFile pdfFile = new PdfFile(pdfiumCore, pdfDocument, pdfView.getPageFitPolicy(), size, userPages, pdfView.isSwipeVertical(), pdfView.getSpacingPx(), pdfView.isAutoSpacingEnabled(), pdfView.isFitEachPage());
            return pdfFile;
        }).onError(pdfView::loadError).onSuccess(pdfView::loadComplete);

        // The future is bound to a lifecycle only when the view's context implements
        // LifecycleOwner; other contexts get no lifecycle binding.
        if (pdfView.getContext() instanceof LifecycleOwner) {
            future.withLifecycleOwner((LifecycleOwner) pdfView.getContext());
        }
    }
}
