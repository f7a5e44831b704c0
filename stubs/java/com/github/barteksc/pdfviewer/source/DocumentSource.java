// Stand-in for com.github.barteksc.pdfviewer.source.DocumentSource of android-pdf-viewer (not served
// by any registry): where a PDF comes from; it opens the document through pdfium.
package com.github.barteksc.pdfviewer.source;

import android.content.Context;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.IOException;

public interface DocumentSource {

    PdfDocument createDocument(Context context, PdfiumCore core, String password) throws IOException;
}
