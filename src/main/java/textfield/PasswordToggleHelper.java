/*
 * Holds a password field and its toggle button. refreshToggleState only relabels the button from
 * the field's current transformation and changes neither, so the transformation must be switched
 * before it is called.
 */
package textfield;

import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.EditText;

import com.crossinter.powergateway.R;

// A password field and the button that shows or hides its text.
public final class PasswordToggleHelper {
    public final EditText textView;
    public final Button toggle;

    public PasswordToggleHelper(EditText textView, Button toggle) {
        this.textView = textView;
        this.toggle = toggle;
    }

    // The button offers Show while the text is masked, Hide while it is plain.
    public void refreshToggleState() {
        // instanceof is false for null, so a field with no transformation counts as plain and the
        // button offers Hide.
        boolean masked = textView.getTransformationMethod() instanceof PasswordTransformationMethod;
        toggle.setText(masked ? R.string.show : R.string.hide);
    }
}
