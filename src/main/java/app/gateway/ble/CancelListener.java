/*
 * A stateless click listener: whichever dialog button it is set on dismisses the dialog, and the
 * which argument is ignored.
 */
package app.gateway.ble;

import android.content.DialogInterface;

// The Wi-Fi dialog's Cancel button: closes the dialog.
public final class CancelListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
