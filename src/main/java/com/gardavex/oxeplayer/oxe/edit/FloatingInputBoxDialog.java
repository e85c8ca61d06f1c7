/*
 * Shows a full-width input dialog at the bottom of the screen with the keyboard up, and reports
 * through a DefaultEditorCallback either the sent text or a cancel.
 */
package com.gardavex.oxeplayer.oxe.edit;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.oxe.edit.callback.DefaultEditorCallback;

/**
 * A one-line input box with a send button at the bottom of the screen.
 */
public class FloatingInputBoxDialog extends Dialog {
    /**
     * The dismiss listener runs however the box closes, so this flag tells it the close came from
     * send.
     */
    private boolean mSubmitted;

    /** Send calls onSubmit with the text and closes the box; closing it any other way calls onCancel. */
    public static void openDefaultInputBox(Context context, DefaultEditorCallback callback) {
        new FloatingInputBoxDialog(context, callback).show();
    }

    private FloatingInputBoxDialog(Context context, final DefaultEditorCallback callback) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_input_box);
        final EditText input = findViewById(R.id.input_box);
        findViewById(R.id.input_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before dismiss because dismiss triggers the listener; the text
                // is read afterwards from the EditText, which still holds it.
                mSubmitted = true;
                dismiss();
                callback.onSubmit(input.getText().toString());
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!mSubmitted) {
                    callback.onCancel();
                }
            }
        });
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Opens the soft keyboard as soon as the box appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
}
