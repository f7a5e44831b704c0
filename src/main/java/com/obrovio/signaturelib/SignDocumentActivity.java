package com.obrovio.signaturelib;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.obrovio.gui.views.PainterView;
import com.obrovio.repsoltrack.BuildConfig;
import com.obrovio.utils.LocaleHelper;

import java.io.File;
import java.io.IOException;

import ESS.ESSAPI;
import ESS.ESSErrors;
import ESS.LicenseStore;

/**
 * Shows a PDF with a signature area under it and signs the PDF with the signature engine (ESS)
 * into the output path. The engine is activated with the app's licence when the screen opens; if
 * it refuses, the screen says so and ends with RESULT_CANCELED. Signing ends with RESULT_OK once
 * the output file is written; cancel ends with RESULT_CANCELED.
 */
public class SignDocumentActivity extends AppCompatActivity {

    /**
     * Request keys. Missing numeric extras read as 0 and missing booleans as false.
     */
    public static final String EXTRA_INPUT_FILEPATH = "input_filepath";
    public static final String EXTRA_OUTPUT_FILEPATH = "output_filepath";
    public static final String EXTRA_SIGNATURE_WIDTH = "signature_width";
    public static final String EXTRA_SIGNATURE_HEIGHT = "signature_height";
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_ALL_PAGES = "all_pages";
    public static final String EXTRA_MULTIPLE = "multiple";
    public static final String EXTRA_X = "x";
    public static final String EXTRA_Y = "y";

    /** The engine's answer for a call that worked (ESSErrors: "Operación correcta"). */
    static final int ESS_OK = 0;

    String mInputPath;
    String mOutputPath;
    float mSignatureWidth;
    float mSignatureHeight;
    int mPosition;
    boolean mAllPages;
    boolean mMultiple;
    int mX;
    int mY;

    PDFView mPdfView;
    PainterView mSignatureView;
    Button mButtonSign;
    ESSAPI mEss;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_document);
        setTitle(R.string.sign_title);
        setExtras();
        initializeControls();
        // Extras come first because initializeControls reads the paths and the signature box size.
        activateEngine();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onDestroy() {
        // Releases the document the PDF view loaded.
        mPdfView.recycle();
        super.onDestroy();
    }

    private void setExtras() {
        // The activity must be started with extras, since getExtras() gives null without them.
        Bundle extras = getIntent().getExtras();
        mInputPath = extras.getString(EXTRA_INPUT_FILEPATH);
        mOutputPath = extras.getString(EXTRA_OUTPUT_FILEPATH);
        mSignatureWidth = extras.getFloat(EXTRA_SIGNATURE_WIDTH);
        mSignatureHeight = extras.getFloat(EXTRA_SIGNATURE_HEIGHT);
        mPosition = extras.getInt(EXTRA_POSITION);
        mAllPages = extras.getBoolean(EXTRA_ALL_PAGES);
        mMultiple = extras.getBoolean(EXTRA_MULTIPLE);
        mX = extras.getInt(EXTRA_X);
        mY = extras.getInt(EXTRA_Y);
    }

    private void initializeControls() {
        mPdfView = findViewById(R.id.pdfView);
        mSignatureView = findViewById(R.id.signatureView);
        mButtonSign = findViewById(R.id.button_sign);

        // the PDF is fitted to the view, so it is loaded once the view has its size
        mPdfView.post(() -> mPdfView.fromFile(new File(mInputPath)).load());

        // the signature area takes the proportions of the signature box asked for
        if (mSignatureWidth > 0 && mSignatureHeight > 0) {
            // Posted so the view already has its measured width. Example: width 600 with a 200x50
            // box gives height 150. Skipped when either size is not positive.
            mSignatureView.post(() -> {
                mSignatureView.getLayoutParams().height = Math.round(mSignatureView.getWidth() * mSignatureHeight / mSignatureWidth);
                mSignatureView.requestLayout();
            });
        }
        // PNG keeps the area around the strokes transparent. Other formats would get a white paper
        // from save().
        mSignatureView.setCompressFormat(Bitmap.CompressFormat.PNG);
        // Sign is enabled only while something is drawn. Clearing reports 0 and disables it.
        mSignatureView.setPainterListener(length -> mButtonSign.setEnabled(length > 0));

        findViewById(R.id.button_clear).setOnClickListener(v -> mSignatureView.clear());
        findViewById(R.id.button_cancel).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        mButtonSign.setOnClickListener(v -> sign());
    }

    /**
     * Activates the engine with the app's licence unless it already is; a refusal ends the screen.
     */
    private void activateEngine() {
        int status;
        try {
            mEss = new ESSAPI();
            // Activation with the licence from BuildConfig is attempted only when this check does
            // not answer ESS_OK.
            status = mEss.QueryActivate();
            if (status != ESS_OK) {
                LicenseStore licenses = new LicenseStore(BuildConfig.ESS_LICENSE, "");
                status = mEss.Activate(licenses.getLicenseAPI(), licenses.getLicenseMaquina(), "", "", false);
            }
        } catch (UnsatisfiedLinkError e) {
            // no engine library on this device
            showErrorAndCancel(getString(R.string.sign_license_refused, e.getMessage()));
            return;
        }
        if (status != ESS_OK) {
            // The dialog cannot be dismissed any other way, so the screen always ends with
            // RESULT_CANCELED after a refusal.
            showErrorAndCancel(getString(R.string.sign_license_refused, new ESSErrors().getError(status)));
        }
    }

    /**
     * Hands the drawn signature and the request (box size, position, pages, coordinates) to the
     * engine, which writes the signed PDF to the output path.
     */
    private void sign() {
        // Same cache file on every attempt; it is overwritten each time.
        File signature = new File(getCacheDir(), "signature.png");
        int status;
        try {
            mSignatureView.save(signature.getPath());
            // The box size and position are passed as text.
            status = mEss.EcoBioSignF(mInputPath, mOutputPath, signature.getPath(), "",
                    String.valueOf(mSignatureWidth), String.valueOf(mSignatureHeight), String.valueOf(mPosition),
                    "", "", "", "", "", mAllPages, mMultiple, mX, mY, "", false, false);
        } catch (IOException e) {
            // save() throws when the view has no size yet or the file cannot be written. The
            // screen stays open for another try.
            showError(getString(R.string.sign_error, e.getMessage()));
            return;
        } finally {
            // Removes the signature image whether signing worked, failed or threw.
            signature.delete();
        }
        // Success needs both the engine's status and the output file on disk.
        if (status == ESS_OK && new File(mOutputPath).exists()) {
            setResult(RESULT_OK);
            finish();
        } else {
            // The screen stays open, so the user can clear, redraw and try again.
            showError(getString(R.string.sign_error, new ESSErrors().getError(status)));
        }
    }

    private void showError(String message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.sign_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void showErrorAndCancel(String message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.sign_title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    setResult(RESULT_CANCELED);
                    finish();
                })
                .show();
    }
}
