package com.dorlenix.app.tool;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/** A message with one button; a tap on the button runs its listener and closes the dialog. */
public class MaterialDialog {
    private final MaterialAlertDialogBuilder builder;
    private String button1;
    private View.OnClickListener listener1;

    public MaterialDialog(Context context) {
        builder = new MaterialAlertDialogBuilder(context);
    }

    public MaterialDialog setMessage(String message) {
        builder.setMessage(message);
        return this;
    }

    public MaterialDialog setButton1(String text, View.OnClickListener listener) {
        button1 = text;
        listener1 = listener;
        return this;
    }

    public AlertDialog show() {
        AlertDialog dialog = builder.setPositiveButton(button1, null).show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            listener1.onClick(v);
            dialog.dismiss();
        });
        return dialog;
    }
}
