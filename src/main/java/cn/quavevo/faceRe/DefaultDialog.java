/*
 * Builds a dialog with a title, a message and a single negative button. The Builder collects the
 * title, message, button text and listener, and create applies them to a new dialog.
 */
package cn.quavevo.faceRe;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 提示框：标题、内容和一个按钮。基于系统 AlertDialog，AppCompat 页面和普通 Activity（人脸页面）都能用。
 */
public class DefaultDialog extends AlertDialog {

    /**
     * Protected, so code outside the package obtains dialogs through the Builder or a subclass.
     */
    protected DefaultDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String negativeText;
        /**
         * May stay null; any field left unset is passed to the dialog as null.
         */
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        /**
         * Each call builds a new dialog from the current values, so one Builder can produce
         * several; the dialog is not shown here, so the caller must call show().
         */
        public DefaultDialog create() {
            DefaultDialog dialog = new DefaultDialog(context);
            dialog.setTitle(title);
            dialog.setMessage(message);
            // Only the negative slot is used, which is why the tests look the button up by
            // BUTTON_NEGATIVE.
            dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            return dialog;
        }
    }
}
