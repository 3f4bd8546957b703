/*
 * Stand-in for android.support.v7.app.c, the shrunk name of the v7 AlertDialog, and its builder
 * a_2: the framework's AlertDialog does the work. The builder's a() set a title that the shrinking
 * lost, so it sets nothing.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends android.app.AlertDialog {
    protected c(Context context) {
        super(context);
    }

    public static class a_2 {
        private final Context context;
        private View view;
        private CharSequence message;
        private DialogInterface.OnClickListener positive;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancelListener;

        public a_2(Context context) {
            this.context = context;
        }

        public a_2 a() {
            return this;
        }

        /** setView */
        public a_2 a(View view) {
            this.view = view;
            return this;
        }

        /** the positive button */
        public a_2 a(DialogInterface.OnClickListener listener) {
            positive = listener;
            return this;
        }

        /** the negative button */
        public a_2 b(DialogInterface.OnClickListener listener) {
            negative = listener;
            return this;
        }

        public a_2 a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** setMessage */
        public a_2 b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** create */
        public c b() {
            return fill(new c(context));
        }

        <D extends android.app.AlertDialog> D fill(D dialog) {
            if (view != null) {
                dialog.setView(view);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (positive != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positive);
            }
            if (negative != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negative);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
