/*
 * Runs one of five click actions, chosen by the flavor given at construction, and casts the stored
 * obj to the type that action needs. Flavor 0 swaps the main screen for the list screen. Flavor 1
 * starts a Wi-Fi search on the settings screen by sending message 12 to the service. Flavor 3
 * empties a clearable field, and flavor 4 hands the click to a view controller. Any other flavor,
 * including 2, switches password masking on or off. Each flavor must be paired with an obj of the
 * matching type, or the cast throws ClassCastException on the first click.
 */
package app.gateway.ble;

import textfield.ClearableField;
import textfield.PasswordToggleHelper;
import textfield.ViewController;

import android.content.Intent;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.crossinter.powergateway.ListActivity;
import com.crossinter.powergateway.MainActivity;
import com.crossinter.powergateway.SettingActivity;

// Routes a click to its target by flavor
public final class ActionClickListener implements View.OnClickListener {
    /**
     * Target of the click; its runtime type is decided by flavor, not by the declared Object type.
     */
    public final Object obj;
    public final int flavor;

    public ActionClickListener(int flavor, Object obj) {
        this.flavor = flavor;
        this.obj = obj;
    }

    @Override
    public final void onClick(View view) {
        switch (this.flavor) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.obj;
                Intent intent = new Intent();
                intent.setClass(mainActivity.thisActivity, ListActivity.class);
                mainActivity.startActivity(intent);
                // Finishing the main activity after starting ListActivity takes it off the back
                // stack, so the list screen replaces it.
                mainActivity.thisActivity.finish();
                return;
            case 1:
                SettingActivity settingActivity = (SettingActivity) this.obj;
                // Locks the screen with the progress overlay and FLAG_NOT_TOUCHABLE. MessageHandler
                // undoes this when scan result 13 arrives.
                settingActivity.searchButton.setText(2131689670);
                settingActivity.progressLayout.setVisibility(View.VISIBLE);
                settingActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                Message message = Message.obtain();
                // The service's MessageHandler (flavor 1) treats 12 as MSG_WHAT_SCANNING_START and
                // schedules a GattSendTask 300 ms later.
                message.what = 12;
                message.obj = null;
                try {
                    settingActivity.serviceMessenger.send(message);
                    return;
                } catch (RemoteException e) {
                    // If the send fails, no result 13 will arrive, so the button text, overlay and
                    // touch flag set above are rolled back here.
                    Log.d("SettingActivity", e.toString());
                    settingActivity.searchButton.setText(2131689669);
                    settingActivity.progressLayout.setVisibility(View.INVISIBLE);
                    settingActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    return;
                }
            case 3:
                ClearableField clearableField = (ClearableField) this.obj;
                EditText editText = clearableField.editText;
                // With a null editText the click does nothing, and the end icon is not refreshed.
                if (editText != null) {
                    Editable text = editText.getText();
                    if (text != null) {
                        text.clear();
                    }
                    // Runs after the text is cleared, so the end icon reflects the now-empty
                    // field.
                    clearableField.refreshEndIcon();
                    return;
                }
                return;
            case 4:
                ViewController viewController = (ViewController) this.obj;
                viewController.onIconClicked();
                return;
            default:
                PasswordToggleHelper passwordToggleHelper = (PasswordToggleHelper) this.obj;
                TextView textView = passwordToggleHelper.textView;
                if (textView != null) {
                    // Changing the transformation method can move the cursor, so the selection end
                    // is saved first and restored after; a negative value means there is no
                    // selection and is not restored.
                    int selectionEnd = textView.getSelectionEnd();
                    // If the text is currently masked the method is set to null, which shows it;
                    // otherwise the password mask is applied.
                    if (textView == null || !(textView.getTransformationMethod() instanceof PasswordTransformationMethod)) {
                        passwordToggleHelper.textView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    } else {
                        passwordToggleHelper.textView.setTransformationMethod(null);
                    }
                    if (selectionEnd >= 0) {
                        passwordToggleHelper.textView.setSelection(selectionEnd);
                    }
                    passwordToggleHelper.refreshToggleState();
                    return;
                }
                return;
        }
    }
}
