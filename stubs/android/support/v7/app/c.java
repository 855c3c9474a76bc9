package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's obfuscated alert dialog class {@code c} and its builder
 * {@code c.a}, which no served jar has. Written from the app's calls; the platform's
 * {@link AlertDialog} does the work.
 */
public class c extends AlertDialog {
    c(Context context) {
        super(context);
    }

    public static class a {
        private final c dialog;

        public a(Context context) {
            this.dialog = new c(context);
        }

        /** The dialog may be cancelled with the back key. */
        public a a() {
            this.dialog.setCancelable(true);
            return this;
        }

        public a b(String message) {
            this.dialog.setMessage(message);
            return this;
        }

        /** Positive button (which == -1). */
        public a a(DialogInterface.OnClickListener listener) {
            this.dialog.setButton(BUTTON_POSITIVE, this.dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        /** Negative button (which == -2). */
        public a b(DialogInterface.OnClickListener listener) {
            this.dialog.setButton(BUTTON_NEGATIVE, this.dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            this.dialog.setOnCancelListener(listener);
            return this;
        }

        public a a(View view) {
            this.dialog.setView(view);
            return this;
        }

        /** Returns the dialog built so far. */
        public c b() {
            return this.dialog;
        }
    }
}
