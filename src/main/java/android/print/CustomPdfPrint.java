package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;

/**
 * Prints a PrintDocumentAdapter (a WebView's) straight into a PDF file with the given attributes,
 * without the system print dialog. It lives in android.print because the adapter's layout and write
 * callbacks can only be made from this package.
 */
public class CustomPdfPrint {

    private static final String TAG = CustomPdfPrint.class.getSimpleName();
    private final PrintAttributes printAttributes;

    public CustomPdfPrint(PrintAttributes printAttributes) {
        this.printAttributes = printAttributes;
    }

    /** Lays the document out, writes all its pages to dir/fileName, then calls the callback. */
    public void print(final PrintDocumentAdapter printAdapter, final File dir, final String fileName, final PrintCallback callback) {
        printAdapter.onLayout(null, printAttributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                ParcelFileDescriptor output = getOutputFile(dir, fileName);
                printAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                super.onWriteFinished(pages);
                                release();
                                callback.onPrintFinished();
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                super.onWriteFailed(error);
                                Log.e(TAG, "Writing " + fileName + ": " + error);
                                release();
                                callback.onPrintFailed(String.valueOf(error));
                            }

                            @Override
                            public void onWriteCancelled() {
                                super.onWriteCancelled();
                                release();
                                callback.onPrintFailed("Cancelled");
                            }

                            private void release() {
                                try {
                                    output.close();
                                } catch (Exception e) {
                                    Log.e(TAG, "Closing " + fileName, e);
                                }
                                printAdapter.onFinish();
                            }
                        });
            }
        }, null);
    }

    private ParcelFileDescriptor getOutputFile(File dir, String fileName) {
        if (!dir.exists())
            dir.mkdirs();
        File file = new File(dir, fileName);
        try {
            file.createNewFile();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (Exception e) {
            Log.e(TAG, "Opening " + fileName, e);
        }
        return null;
    }

    public interface PrintCallback {
        void onPrintFinished();

        void onPrintFailed(String error);
    }
}
