/*
 * Stand-in for pl.garrevo.lib.ui.DialogHelper from the garrevo UI library (can't be had): builds
 * the app's alert dialogs. Each method returns the dialog unshown; the caller calls show(). A
 * button whose listener is null just closes the dialog.
 */
package pl.garrevo.lib.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.List;

public class DialogHelper {

	private static AlertDialog.Builder builder(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		if (message != null) builder.setMessage(message);
		return builder;
	}

	/** OK runs onOk, Cancel runs onCancel. */
	public static AlertDialog createDialog(Context context, String title, String message,
			DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
		return builder(context, title, message)
				.setPositiveButton(android.R.string.ok, onOk)
				.setNegativeButton(android.R.string.cancel, onCancel)
				.create();
	}

	public static AlertDialog buildDialog(Context context, String title, String message,
			DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
		return createDialog(context, title, message, onOk, onCancel);
	}

	public static AlertDialog createConfirmDialog(Context context, String title, String message,
			DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
		return createDialog(context, title, message, onOk, onCancel);
	}

	public static AlertDialog showConfirmDialog(Context context, String title, String message,
			DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
		return createDialog(context, title, message, onOk, onCancel);
	}

	/** Cannot be cancelled: the user must pick Retry or Exit. */
	public static AlertDialog createRetryDialog(Context context, String title, String message,
			DialogInterface.OnClickListener onRetry, DialogInterface.OnClickListener onExit) {
		return builder(context, title, message)
				.setCancelable(false)
				.setPositiveButton("Retry", onRetry)
				.setNegativeButton("Exit", onExit)
				.create();
	}

	/** Shows the input view (with its inflated parent, if any); OK runs onOk, Cancel closes. */
	public static AlertDialog showInputDialog(Context context, String title, String message, View input,
			DialogInterface.OnClickListener onOk) {
		return builder(context, title, message)
				.setView(input.getRootView())
				.setPositiveButton(android.R.string.ok, onOk)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	/**
	 * One check box per item, none checked at first; checking adds the item to selected and
	 * unchecking removes it. OK runs onOk. Android shows either a message or the items, so a
	 * message is given only when there are no items.
	 */
	public static AlertDialog showMultiChoiceDialog(Context context, String title, String message,
			final List<String> items, final List<String> selected, DialogInterface.OnClickListener onOk) {
		return builder(context, title, message)
				.setMultiChoiceItems(items.toArray(new String[0]), null,
						new DialogInterface.OnMultiChoiceClickListener() {
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								if (isChecked) selected.add(items.get(which));
								else selected.remove(items.get(which));
							}
						})
				.setPositiveButton(android.R.string.ok, onOk)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
