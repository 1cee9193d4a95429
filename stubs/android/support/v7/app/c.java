package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Adapter under the obfuscated name that the sources use for AlertDialog, with its Builder as
 * c.a_2 (also spelled c.a): the builder hands each setting on to the real support 28.0.0
 * AlertDialog. Calls whose arguments the sources lack take fixed ones: a() the title "Track info",
 * a(listener) the label OK, b(listener) the label Cancel.
 */
public class c extends AlertDialog {

    c(Context context) {
        super(context);
    }

    /** AlertDialog.Builder. */
    public static class a_2 {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public a_2(Context context) {
            this.context = context;
        }

        /** setTitle(R.string.audio_context_menu_track_info). */
        public a_2 a() {
            title = context.getString(
                    net.mivorio.dev528355.app520497.R.string.audio_context_menu_track_info);
            return this;
        }

        /** setView(view). */
        public a_2 a(View view) {
            this.view = view;
            return this;
        }

        /** setPositiveButton(android.R.string.ok, listener). */
        public a_2 a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        /** setNegativeButton(android.R.string.cancel, listener). */
        public a_2 b(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        /** setOnCancelListener(listener). */
        public a_2 a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** setMessage(message). */
        public a_2 b(String message) {
            this.message = message;
            return this;
        }

        /** create(). */
        public c b() {
            c dialog = new c(context);
            if (title != null)
                dialog.setTitle(title);
            if (message != null)
                dialog.setMessage(message);
            if (view != null)
                dialog.setView(view);
            if (positiveListener != null)
                dialog.setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok),
                        positiveListener);
            if (negativeListener != null)
                dialog.setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel),
                        negativeListener);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }

    /** The same builder, as two screens spell it. */
    public static class a extends a_2 {
        public a(Context context) {
            super(context);
        }
    }
}
