package com.gardavex.oxeplayer.oxe.edit.callback;

/**
 * What the input box reports: the text sent, or that it was closed without sending.
 */
public interface DefaultEditorCallback {
    void onSubmit(String content);

    void onCancel();
}
