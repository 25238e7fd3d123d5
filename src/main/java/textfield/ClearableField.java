/*
 * Keeps a clear button's visibility in step with its field. The constructor registers itself as
 * the watcher and sets the first state, then every finished edit re-checks the length.
 */
package textfield;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

// A field with a Clear button that shows only while the field holds text.
public final class ClearableField implements TextWatcher {
    public final EditText editText;
    public final Button clearButton;

    public ClearableField(EditText editText, Button clearButton) {
        this.editText = editText;
        this.clearButton = clearButton;
        editText.addTextChangedListener(this);
        // Needed because text set before construction fired no watcher event; without it a
        // prefilled field would keep its button in the layout's state.
        refreshEndIcon();
    }

    public void refreshEndIcon() {
        // GONE rather than INVISIBLE, so the hidden button also gives up its space.
        clearButton.setVisibility(editText.length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after each change is applied, so length() already counts the new text.
        refreshEndIcon();
    }
}
