// Stand-in for HoloEverywhere 2.x's org.holoeverywhere.app.AlertDialog, which no registry serves:
// only the members this app calls.
package org.holoeverywhere.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends Dialog {
    protected AlertDialog(Context context, int theme) {
        super(context, theme);
    }

    /** Each setter goes straight to the dialog that create() returns. */
    public static class Builder {
        private final AlertDialog mDialog;

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int theme) {
            mDialog = new AlertDialog(context, theme);
        }

        public Builder setTitle(int titleId) {
            mDialog.setTitle(titleId);
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(mDialog.getContext().getText(messageId));
        }

        public Builder setMessage(CharSequence message) {
            mDialog.setMessage(message);
            return this;
        }

        public Builder setIcon(int iconId) {
            mDialog.setIcon(iconId);
            return this;
        }

        public Builder setView(View view) {
            mDialog.setView(view);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            mDialog.setButton(BUTTON_POSITIVE, mDialog.getContext().getText(textId), listener);
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            mDialog.setButton(BUTTON_NEGATIVE, mDialog.getContext().getText(textId), listener);
            return this;
        }

        /**
         * create() returns the one dialog the Builder made in its constructor, so a second call
         * gives the same instance, unlike the framework's AlertDialog.Builder, which builds a new
         * dialog on each call.
         */
        public AlertDialog create() {
            return mDialog;
        }
    }
}
