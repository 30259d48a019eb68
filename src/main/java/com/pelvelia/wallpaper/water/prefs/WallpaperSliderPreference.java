/*
 * Keeps one int both in the field value and in the persisted preference, and shows it on a
 * SeekBar. onSetInitialValue loads it, onBindView copies it to the bar and listens, and a user
 * drag comes back through onProgressChanged to setValue, whose notifyChanged makes the list rebind
 * the row.
 */
package com.pelvelia.wallpaper.water.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.pelvelia.wallpaper.pebbles.R;

/**
 * Shows a slider from 0 to 100 and keeps its position as an int in the preferences.
 */
public final class WallpaperSliderPreference extends Preference
        implements SeekBar.OnSeekBarChangeListener {

    /**
     * Stays 0 until onSetInitialValue runs, and is then the fallback passed to getPersistedInt.
     */
    private int value;

    public WallpaperSliderPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // The layout must hold a SeekBar with the id seekbar, which onBindView looks up.
        setLayoutResource(R.layout.slider_preference);
    }

    public final int getValue() {
        return value;
    }

    /**
     * Stores the value, so every listener on the preferences hears of it, and redraws the slider.
     */
    public final void setValue(final int value) {
        this.value = value;
        persistInt(value);
        notifyChanged();
    }

    @Override
    protected final Object onGetDefaultValue(final TypedArray a, final int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected final void onSetInitialValue(final boolean restorePersistedValue,
                                           final Object defaultValue) {
        // Either way the value goes through setValue, so a default is persisted at once and later
        // reads find it.
        setValue(restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue);
    }

    @Override
    protected final void onBindView(final View view) {
        super.onBindView(view);
        SeekBar seekBar = view.findViewById(R.id.seekbar);
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress,
                                        final boolean fromUser) {
        // setProgress in onBindView reports fromUser false and is skipped here, so only drags are
        // saved; a change listener that returns false vetoes the step and leaves the stored value
        // as it was.
        if (fromUser && callChangeListener(progress)) {
            setValue(progress);
        }
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
