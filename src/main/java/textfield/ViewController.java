/*
 * onIconClicked puts the focus in the field and the caret after the last character; for an empty
 * field that is position 0.
 */
package textfield;

import android.widget.EditText;

// A field's icon: a click puts the focus in the field with the caret at the end.
public final class ViewController {
    public final EditText editText;

    public ViewController(EditText editText) {
        this.editText = editText;
    }

    public void onIconClicked() {
        editText.requestFocus();
        editText.setSelection(editText.length());
    }
}
