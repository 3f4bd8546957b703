/*
 * Stand-in for android.support.v7.app.AlertDialog: the same dialog and builder as its shrunk
 * name c / c.a_2, under the library's own names.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends c {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends c.a_2 {
        private final Context context;

        public Builder(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public Builder a() {
            return this;
        }

        @Override
        public Builder a(View view) {
            super.a(view);
            return this;
        }

        @Override
        public Builder a(DialogInterface.OnClickListener listener) {
            super.a(listener);
            return this;
        }

        @Override
        public Builder b(DialogInterface.OnClickListener listener) {
            super.b(listener);
            return this;
        }

        @Override
        public Builder a(DialogInterface.OnCancelListener listener) {
            super.a(listener);
            return this;
        }

        @Override
        public Builder b(CharSequence message) {
            super.b(message);
            return this;
        }

        @Override
        public AlertDialog b() {
            return fill(new AlertDialog(context));
        }
    }
}
