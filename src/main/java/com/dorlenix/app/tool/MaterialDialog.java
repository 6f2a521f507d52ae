package com.dorlenix.app.tool;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/** A message with one button; a tap on the button runs its listener and closes the dialog. */
public class MaterialDialog {
    private final MaterialAlertDialogBuilder builder;

    public MaterialDialog(Context context) {
        builder = new MaterialAlertDialogBuilder(context);
    }

    public MaterialDialog setMessage(String message) {
        builder.setMessage(message);
        return this;
    }

    public MaterialDialog setButton1(String text, View.OnClickListener listener) {
        builder.setPositiveButton(text, (dialog, which) -> listener.onClick(((AlertDialog) dialog).getButton(which)));
        return this;
    }

    public AlertDialog show() {
        return builder.show();
    }
}
