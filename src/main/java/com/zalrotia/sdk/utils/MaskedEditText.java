package com.zalrotia.sdk.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * Single-line field that formats its digits with a mask. In the mask '#' takes one digit and any
 * other character is a literal, inserted once a digit follows it: with "###-###", typing 123456
 * shows 123-456. Digits beyond the last '#' are dropped, and getText() returns the shown text.
 */
public class MaskedEditText extends EditText {
    private static final char DIGIT_SLOT = '#';

    private String mask;
    private boolean formatting;

    public MaskedEditText(Context context) {
        super(context);
        setSingleLine(true);
        // The Done key reaches the OnEditorActionListener as IME_ACTION_DONE.
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!formatting) {
                    applyMask(s);
                }
            }
        });
    }

    /**
     * Reformats the current text at once; null removes the mask.
     */
    public void setMask(String mask) {
        this.mask = mask;
        applyMask(getText());
    }

    private void applyMask(Editable text) {
        if (mask == null || text == null) {
            return;
        }

        int cursor = getSelectionEnd();
        if (cursor < 0) {
            cursor = text.length();
        }

        // Collects the typed digits, skipping literals that sit at their mask position, and
        // counts how many of them are before the cursor.
        StringBuilder digits = new StringBuilder();
        int digitsBeforeCursor = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean literal = i < mask.length() && mask.charAt(i) != DIGIT_SLOT && c == mask.charAt(i);
            if (!literal && Character.isDigit(c)) {
                digits.append(c);
                if (i < cursor) {
                    digitsBeforeCursor++;
                }
            }
        }

        // Literals are written only while digits remain, so "123" stays "123" and not "123-".
        StringBuilder formatted = new StringBuilder();
        int used = 0;
        int newCursor = 0;
        for (int i = 0; i < mask.length() && used < digits.length(); i++) {
            char m = mask.charAt(i);
            if (m == DIGIT_SLOT) {
                formatted.append(digits.charAt(used++));
                if (used <= digitsBeforeCursor) {
                    newCursor = formatted.length();
                }
            } else {
                formatted.append(m);
            }
        }

        if (!formatted.toString().contentEquals(text)) {
            formatting = true;
            text.replace(0, text.length(), formatted);
            formatting = false;
        }
        setSelection(Math.min(newCursor, getText().length()));
    }
}
