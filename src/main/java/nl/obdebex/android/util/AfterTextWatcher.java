package nl.obdebex.android.util;

import android.text.TextWatcher;

/**
 * A TextWatcher for listeners that only need the text after it changed; the other two callbacks
 * do nothing.
 */
public abstract class AfterTextWatcher implements TextWatcher {
    /**
     * Subclasses implement only afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
