package com.obrovio.gui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Canvas drawn on with the finger: each stroke is a smoothed path painted with the current colour
 * and width over an optional background image. save() writes the background with the strokes in
 * the chosen format. The listener gets the total length drawn since the last clear, in pixels.
 */
public class PainterView extends View {

    /**
     * Called on every change of the drawn length: once per counted segment while drawing, and with
     * 0 on clear().
     */
    public interface PainterListener {
        void onDrawnLengthChanged(float length);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Path mPath = new Path();
    /**
     * Holds only finished strokes, at the view's size. It stays null until the view first gets a
     * non-zero size, and save() and touch input depend on it.
     */
    private Bitmap mStrokes;
    private Canvas mStrokesCanvas;
    private Bitmap mBackground;
    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.PNG;
    private PainterListener mListener;
    private float mDrawnLength;
    /**
     * Last counted point of the stroke in progress. It is the control point of the next curve and
     * the start of the next length step.
     */
    private float mLastX, mLastY;

    public PainterView(Context context) {
        this(context, null);
    }

    public PainterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(6);
    }

    public void setCompressFormat(Bitmap.CompressFormat compressFormat) {
        mCompressFormat = compressFormat;
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    public int getColor() {
        return mPaint.getColor();
    }

    public void setStrokeWidth(float strokeWidth) {
        mPaint.setStrokeWidth(strokeWidth);
    }

    public float getStrokeWidth() {
        return mPaint.getStrokeWidth();
    }

    public void setPainterListener(PainterListener listener) {
        mListener = listener;
    }

    public void setBackgroundImage(File file) {
        setBackgroundBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
    }

    /** The image as Base64 text (line breaks allowed). */
    public void setBackgroundImage(String base64) {
        // Base64.DEFAULT skips line breaks. Bytes that do not decode as an image give a null
        // bitmap, which removes the background.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        setBackgroundBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    }

    private void setBackgroundBitmap(Bitmap bitmap) {
        mBackground = bitmap;
        // onMeasure sizes the view from the background's proportions, so a new image needs a new
        // layout pass.
        requestLayout();
        invalidate();
    }

    /** Drops every stroke; the background stays. */
    public void clear() {
        // Also drops a stroke still being drawn, so lifting the finger afterwards commits only
        // what follows.
        mPath.reset();
        if (mStrokes != null) {
            mStrokes.eraseColor(Color.TRANSPARENT);
        }
        // Listeners see 0, e.g. to disable actions that need a drawing.
        setDrawnLength(0);
        invalidate();
    }

    /** Writes the background and the strokes at the view's size to path. */
    public void save(String path) throws IOException {
        if (mStrokes == null) {
            throw new IOException("The canvas has no size yet");
        }
        // The output has the view's size, not the background's. drawContent stretches the
        // background to these bounds.
        Bitmap image = Bitmap.createBitmap(mStrokes.getWidth(), mStrokes.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        if (mCompressFormat != Bitmap.CompressFormat.PNG) {
            // formats without transparency get a white paper instead of black
            canvas.drawColor(Color.WHITE);
        }
        drawContent(canvas);
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless and ignores the quality. compress() returns false when the stream
            // cannot take the image.
            if (!image.compress(mCompressFormat, 100, out)) {
                throw new IOException("Cannot write " + path);
            }
        } finally {
            // Frees the pixels whether compress succeeds, fails or throws.
            image.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mBackground == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // With a background the canvas takes the image's proportions, as large as the room allows.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? mBackground.getWidth() : MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? mBackground.getHeight() : MeasureSpec.getSize(heightMeasureSpec);
        float scale = Math.min(maxWidth / (float) mBackground.getWidth(), maxHeight / (float) mBackground.getHeight());
        // At least 1 pixel on each side, so a very thin image never measures to zero.
        setMeasuredDimension(Math.max(1, Math.round(mBackground.getWidth() * scale)), Math.max(1, Math.round(mBackground.getHeight() * scale)));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero-size bitmap cannot be created, so the previous strokes are kept until a real size
        // arrives.
        if (w <= 0 || h <= 0) {
            return;
        }
        Bitmap old = mStrokes;
        mStrokes = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mStrokesCanvas = new Canvas(mStrokes);
        if (old != null) {
            // Existing strokes are stretched into the new size, so a drawing survives a resize. It
            // is distorted if the proportions change.
            mStrokesCanvas.drawBitmap(old, null, new Rect(0, 0, w, h), mBitmapPaint);
            // Recycled only after being copied into the new bitmap.
            old.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawContent(canvas);
        // The stroke in progress is not in mStrokes until the finger lifts, so it is drawn on top
        // here.
        canvas.drawPath(mPath, mPaint);
    }

    private void drawContent(Canvas canvas) {
        Rect bounds = new Rect(0, 0, getWidth(), getHeight());
        if (mBackground != null) {
            canvas.drawBitmap(mBackground, null, bounds, mBitmapPaint);
        }
        if (mStrokes != null) {
            canvas.drawBitmap(mStrokes, 0, 0, mBitmapPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Refusing ACTION_DOWN before the view has a size means the rest of that gesture is not
        // delivered here.
        if (mStrokesCanvas == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPath.reset();
                mPath.moveTo(x, y);
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Several positions can be batched into one move event. Using them all keeps fast
                // strokes smooth and the length closer to the real path.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                // lineTo only curves to the midpoint of the last step. The straight line below
                // reaches the actual lift point.
                lineTo(x, y);
                mPath.lineTo(x, y);
                // Commits the stroke into the bitmap. Resetting the path then stops onDraw from
                // painting it twice.
                mStrokesCanvas.drawPath(mPath, mPaint);
                mPath.reset();
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    /** Continues the stroke with a curve through the midpoint, and counts its length. */
    private void lineTo(float x, float y) {
        // Straight distance between samples, not the curve's length. The sum follows the finger's
        // path closely when samples are dense.
        float length = (float) Math.hypot(x - mLastX, y - mLastY);
        // Repeated samples at the same point add no curve and do not notify the listener.
        if (length == 0) {
            return;
        }
        // Ends halfway with the last sample as control point. Example: last (0,0), new (10,0)
        // gives end (5,0). The second half is drawn by the next step or by the line on ACTION_UP.
        mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
        mLastX = x;
        mLastY = y;
        setDrawnLength(mDrawnLength + length);
    }

    private void setDrawnLength(float length) {
        mDrawnLength = length;
        if (mListener != null) {
            mListener.onDrawnLengthChanged(length);
        }
    }
}
