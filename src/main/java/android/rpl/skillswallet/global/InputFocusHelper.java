package android.rpl.skillswallet.global;

import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

public class InputFocusHelper {

    /**
     * Creates a masking/unmasking OnFocusChange listener
     * On focus the field input type is set to a visible password so the text can be read while editing
     * When focus is lost the field input type is reverted back to a masked password field
     *
     * @return The OnFocusChange listener
     */
    public static View.OnFocusChangeListener createMaskingFocusListener() {
        // The password is readable while the field has focus and is masked again when focus is
        // lost.
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (v instanceof EditText) {
                        ((EditText) v).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    }
                } else {
                    if (v instanceof EditText) {
                        ((EditText) v).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                        //Reset the font to default (to be safe)
                        Typeface tf = Typeface.SANS_SERIF;
                        ((EditText) v).setTypeface(tf);
                    }
                }
            }
        };
    }

}
