package com.michaelnovakjr.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A stand-in for the com.michaelnovakjr.numberpicker NumberPicker widget, with only the members
 * CompatibilityRecurrencePicker calls: a current value within a range, shown as its number or as
 * its label, stepped by "-" and "+" buttons; a step by the user fires the OnChangedListener,
 * setCurrent does not.
 */
public class NumberPicker extends LinearLayout {

    public interface OnChangedListener {
        void onChanged(NumberPicker picker, int oldVal, int newVal);
    }

    private final Button mDecrement;
    private final TextView mText;
    private final Button mIncrement;

    private int mStart;
    private int mEnd;
    private int mCurrent;
    private String[] mDisplayedValues;
    private OnChangedListener mListener;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mDecrement = new Button(context);
        mDecrement.setText("-");
        mText = new TextView(context);
        mText.setGravity(Gravity.CENTER);
        mText.setMinEms(3);
        mIncrement = new Button(context);
        mIncrement.setText("+");
        addView(mDecrement);
        addView(mText);
        addView(mIncrement);
        mDecrement.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCurrent(mCurrent - 1);
            }
        });
        mIncrement.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCurrent(mCurrent + 1);
            }
        });
        updateView();
    }

    public void setRange(int start, int end) {
        setRange(start, end, null);
    }

    /** Labels, when given, are shown for the values start..end in order. */
    public void setRange(int start, int end, String[] displayedValues) {
        mStart = start;
        mEnd = end;
        mDisplayedValues = displayedValues;
        mCurrent = start;
        updateView();
    }

    public void setCurrent(int current) {
        if (current < mStart || current > mEnd) {
            throw new IllegalArgumentException("current " + current + " out of " + mStart + ".." + mEnd);
        }
        mCurrent = current;
        updateView();
    }

    public int getCurrent() {
        return mCurrent;
    }

    public void setOnChangeListener(OnChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mDecrement.setEnabled(enabled);
        mText.setEnabled(enabled);
        mIncrement.setEnabled(enabled);
    }

    /** A step past either end wraps round to the other end. */
    private void changeCurrent(int current) {
        if (current > mEnd) {
            current = mStart;
        } else if (current < mStart) {
            current = mEnd;
        }
        int old = mCurrent;
        mCurrent = current;
        updateView();
        if (mListener != null && old != current) {
            mListener.onChanged(this, old, current);
        }
    }

    private void updateView() {
        mText.setText(mDisplayedValues == null ? String.valueOf(mCurrent)
                : mDisplayedValues[mCurrent - mStart]);
    }
}
