/*
 * Stand-in for the support library's AlertDialog under the obfuscated names the app calls;
 * c.a is its Builder, handed on to android.app.AlertDialog.Builder.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {
    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** cancelable */
        public a a() {
            builder.setCancelable(true);
            return this;
        }

        /** content view */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** positive button */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** negative button */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** message */
        public a b(String message) {
            builder.setMessage(message);
            return this;
        }

        /** creates the dialog */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
