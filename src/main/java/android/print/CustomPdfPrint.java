package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Prints a PrintDocumentAdapter (e.g. a WebView's) straight to a PDF file with the given
 * attributes, without the system print dialog: it lays the document out, then writes all its
 * pages. It lives in android.print because the adapter's result callbacks can only be created
 * there.
 */
public class CustomPdfPrint {

    public interface PrintCallback {
        void onPrintFinished();
    }

    private static final String TAG = CustomPdfPrint.class.getSimpleName();
    private final PrintAttributes printAttributes;

    public CustomPdfPrint(PrintAttributes printAttributes) {
        this.printAttributes = printAttributes;
    }

    /** Writes the document to folder/fileName; the callback is told once the file is written. */
    public void print(final PrintDocumentAdapter printAdapter, final File folder, final String fileName, final PrintCallback callback) {
        printAdapter.onLayout(null, printAttributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                ParcelFileDescriptor output;
                try {
                    output = open(folder, fileName);
                } catch (IOException e) {
                    Log.e(TAG, "Cannot create " + fileName, e);
                    return;
                }
                printAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        super.onWriteFinished(pages);
                        close(output);
                        callback.onPrintFinished();
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        close(output);
                        Log.e(TAG, "Cannot write " + fileName + ": " + error);
                    }
                });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                Log.e(TAG, "Cannot lay out " + fileName + ": " + error);
            }
        }, null);
    }

    private static ParcelFileDescriptor open(File folder, String fileName) throws IOException {
        folder.mkdirs();
        File file = new File(folder, fileName);
        file.createNewFile();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
    }

    private static void close(ParcelFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (IOException e) {
            Log.w(TAG, e);
        }
    }
}
