/*
 * Stand-in for the support library's AlertDialog and its Builder (com.android.support:appcompat-v7),
 * which are served only as an AAR, with the builder methods under the names of the shrunk build the
 * app calls. The builder fills a framework AlertDialog.Builder, and b() creates the framework's
 * dialog.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class AlertDialog {

    private AlertDialog() {
    }

    public static class Builder {

        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        /** Lets back and touches outside cancel the dialog. */
        public Builder a() {
            builder.setCancelable(true);
            return this;
        }

        /** The dialog's content view. */
        public Builder a(View view) {
            builder.setView(view);
            return this;
        }

        /** The positive ("OK") button. */
        public Builder a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** The negative ("Cancel") button. */
        public Builder b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public Builder a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** The dialog's message. */
        public Builder b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Creates the dialog. */
        public android.app.AlertDialog b() {
            return builder.create();
        }
    }
}
