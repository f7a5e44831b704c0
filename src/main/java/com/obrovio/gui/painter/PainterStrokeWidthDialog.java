package com.obrovio.gui.painter;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obrovio.gui.R;

/**
 * Lets the user choose the painter's stroke width (1 to MAX_STROKE_WIDTH) on a seek bar; OK hands
 * the width to the listener, cancel leaves it as it was.
 */
public class PainterStrokeWidthDialog extends DialogFragment {

    public interface OnStrokeWidthSelectedListener {
        void onStrokeWidthSelected(int strokeWidth);
    }

    /**
     * Widths run from 1 to 50. The seek bar holds width - 1 (0 to 49) because its minimum is 0.
     */
    static final int MAX_STROKE_WIDTH = 50;
    private static final String STROKE_WIDTH = "strokeWidth";

    private OnStrokeWidthSelectedListener mListener;
    private int mStrokeWidth = 6;

    public void setOnStrokeWidthSelectedListener(OnStrokeWidthSelectedListener listener) {
        mListener = listener;
    }

    public void setStrokeWidth(int strokeWidth) {
        // Clamps into 1..MAX_STROKE_WIDTH, e.g. 0 gives 1 and 80 gives 50.
        mStrokeWidth = Math.max(1, Math.min(strokeWidth, MAX_STROKE_WIDTH));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation, the saved width wins over the one set beforehand.
        if (savedInstanceState != null) {
            mStrokeWidth = savedInstanceState.getInt(STROKE_WIDTH, mStrokeWidth);
        }
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_stroke_width, null);
        TextView value = view.findViewById(R.id.text_stroke_width);
        SeekBar seekBar = view.findViewById(R.id.seek_stroke_width);
        seekBar.setMax(MAX_STROKE_WIDTH - 1);
        seekBar.setProgress(mStrokeWidth - 1);
        value.setText(String.valueOf(mStrokeWidth));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is width 1.
                mStrokeWidth = progress + 1;
                value.setText(String.valueOf(mStrokeWidth));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.stroke_width_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (mListener != null) {
                        mListener.onStrokeWidthSelected(mStrokeWidth);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps a width chosen but not yet confirmed across recreation.
        outState.putInt(STROKE_WIDTH, mStrokeWidth);
    }
}
