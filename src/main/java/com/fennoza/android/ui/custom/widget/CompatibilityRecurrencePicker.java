/*
 * Compound view that combines two NumberPicker widgets from the numberpicker library: an "every"
 * picker whose indices 0–3 are labelled with RecurringUtils.getValues(), and a "unit" picker from
 * 0 to 99. A change in either picker, and any setter call that actually changes a value, goes
 * through onRecurrenceChanged. That method sends an accessibility event and then reports the
 * current "every" label and unit to the listener. The enabled state is kept in mIsEnabled and
 * pushed to both pickers. Saved state stores the label and the unit and restores them through the
 * same setters, so restoring different values also notifies the listener.
 */
package com.fennoza.android.ui.custom.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;

import com.michaelnovakjr.numberpicker.NumberPicker;
import com.fennoza.android.app.R;
import com.fennoza.android.utils.RecurringUtils;

public class CompatibilityRecurrencePicker extends FrameLayout {

    /**
     * Installed by the constructor so that a listener is present even when the caller never sets
     * one.
     */
    private static final OnCompatibilityRecurrenceChangedListener NO_OP_CHANGE_LISTENER =
            new OnCompatibilityRecurrenceChangedListener() {
                public void onRecurrenceChanged(CompatibilityRecurrencePicker view, String every, int unit) {
                }
            };

    private final NumberPicker mRecurrenceEvery;
    private final NumberPicker mRecurrenceUnit;
    
    private OnCompatibilityRecurrenceChangedListener mOnRecurrenceChangedListener;
    
    // state
    private boolean mIsEnabled = DEFAULT_ENABLED_STATE;

    /**
     * This is a compile-time constant, so mIsEnabled starts as true even though the field is
     * declared below it.
     */
    private static final boolean DEFAULT_ENABLED_STATE = true;

    public interface OnCompatibilityRecurrenceChangedListener {
        void onRecurrenceChanged(CompatibilityRecurrencePicker view, String every, int unit);
    }

    public CompatibilityRecurrencePicker(Context context) {
        this(context, null);
    }

    public CompatibilityRecurrencePicker(Context context, AttributeSet attrs) {
        // Uses the platform date picker style attribute as the default style.
        this(context, attrs, android.R.attr.datePickerStyle);
    }

    public CompatibilityRecurrencePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        LayoutInflater inflater =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this frame adds the inflated children to it, which lets the findViewById
        // calls below find the pickers.
        inflater.inflate(R.layout.compatibility_recurrence_picker_layout, this, true);

        mRecurrenceEvery = (NumberPicker) findViewById(R.id.every);
        // The picker stores indices 0–3 and shows the matching labels; getCurrentEvery turns an
        // index back into its label through getValueOfIndex.
        mRecurrenceEvery.setRange(0, 3, RecurringUtils.getValues());
        mRecurrenceEvery.setOnChangeListener(new NumberPicker.OnChangedListener() {
			@Override
			public void onChanged(NumberPicker spinner, int oldVal,
					int newVal) {
				onRecurrenceChanged();
			}
		   });

        mRecurrenceUnit = (NumberPicker) findViewById(R.id.unit);
        mRecurrenceUnit.setRange(0, 99);
        mRecurrenceUnit.setOnChangeListener(new NumberPicker.OnChangedListener() {

			@Override
			public void onChanged(NumberPicker spinner, int oldVal, int newVal) {
				onRecurrenceChanged();
			}
		   });

        // The listener is set before the initial setCurrent calls, so no change callback can see a
        // null listener.
        setOnRecurrenceChangedListener(NO_OP_CHANGE_LISTENER);
        
        mRecurrenceEvery.setCurrent(0);
        mRecurrenceUnit.setCurrent(0);
        
        if (!isEnabled()) {
            setEnabled(false);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // An unchanged state returns early without touching the pickers. The isEnabled override
        // reports mIsEnabled instead of the View flag.
        if (mIsEnabled == enabled) {
            return;
        }
        super.setEnabled(enabled);
        mRecurrenceEvery.setEnabled(enabled);
        mRecurrenceUnit.setEnabled(enabled);
        mIsEnabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return mIsEnabled;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Stores the "every" label string rather than the picker index, together with the unit.
        return new SavedState(superState, getCurrentEvery(), getCurrentUnit());
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast expects a SavedState produced by onSaveInstanceState. Restoring goes through
        // the setters, so the listener is called for each value that differs from the current one.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        setCurrentEvery(ss.getEvery());
        setCurrentUnit(ss.getUnit());
    }

    /**
     * Sets the callback that indicates the recurrence has been adjusted
     * by the user.
     * 
     * @param onRecurrenceChangedListener the callback, should not
     *                                    be <code>null</code>
     *
     */
    public void setOnRecurrenceChangedListener(
            OnCompatibilityRecurrenceChangedListener onRecurrenceChangedListener) {
        
    	// Passing null stops the callbacks, because onRecurrenceChanged checks for null before
    	// calling the listener.
    	mOnRecurrenceChangedListener = onRecurrenceChangedListener;
    }

    public String getCurrentEvery() {
		return RecurringUtils.getValueOfIndex(mRecurrenceEvery.getCurrent());
	}
	
	public void setCurrentEvery(String currentEvery) {
		// currentEvery must not be null, since equals is called on it. If the label matches the
		// current one, nothing changes and no callback fires.
		if(currentEvery.equals(getCurrentEvery())) return;
		
		// getIndexOf turns the label into the picker index that setCurrent expects.
		mRecurrenceEvery.setCurrent(RecurringUtils.getIndexOf(currentEvery));
		onRecurrenceChanged();
	}
	
	public Integer getCurrentUnit() {
		return mRecurrenceUnit.getCurrent();
	}
	
	public void setCurrentUnit(Integer currentUnit) {
		// Returns early without notifying when the value matches the current unit; otherwise it
		// moves the picker and notifies.
		if(currentUnit == getCurrentUnit()) return;
		mRecurrenceUnit.setCurrent(currentUnit);
		onRecurrenceChanged();
	}

    private void onRecurrenceChanged() {
        // The accessibility event is sent before the listener runs, on every reported change.
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
        if (mOnRecurrenceChangedListener != null) {
            mOnRecurrenceChangedListener.onRecurrenceChanged(this, getCurrentEvery(), getCurrentUnit());
        }
    }

    /**
     * Sets "every" first and then the unit. Each setter can fire the listener, so changing both
     * gives two callbacks, the first carrying the new label with the old unit.
     */
    public void init(String every, int unit) {
        setCurrentEvery(every);
        setCurrentUnit(unit);
    }

    /**
     * Class for managing state storing/restoring.
     */
    private static class SavedState extends BaseSavedState {

        private final String mEvery;
        
        private final int mUnit;

        /**
         * The framework uses this creator to rebuild the state from a Parcel when the view is
         * restored.
         */
        @SuppressWarnings("all") 
        // suppress unused and hiding
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        /**
         * Constructor called from the picker's onSaveInstanceState()
         */
        private SavedState(Parcelable superState, String every, int unit) {
            super(superState);
            mEvery = every;
            mUnit = unit;
        }

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            // The reads must follow the order that writeToParcel uses: the parent state, then the
            // label string, then the unit int.
            super(in);
            mEvery = in.readString();
            mUnit = in.readInt();
        }

        public String getEvery() {
        	return mEvery;
        }

        public int getUnit() {
            return mUnit;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // This write order is mirrored by the Parcel constructor; changing either one alone
            // would mix up the fields.
            dest.writeString(mEvery);
            dest.writeInt(mUnit);
        }
    }
}
