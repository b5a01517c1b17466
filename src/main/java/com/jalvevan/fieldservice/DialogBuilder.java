/*
 * A fluent builder for dialogs: each setter stores one setting and returns the builder, and one
 * build method then shows a dialog. The error and confirm dialogs use the AppCompat AlertDialog
 * and take their title and button labels from string resources when none was set. The info dialog
 * uses the platform AlertDialog and can offer a send-email button. The spinner dialog shows a pick
 * list. The progress, error and confirm builders log any exception rather than throw it.
 */
package com.jalvevan.fieldservice;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

public class DialogBuilder {

	private final static String TAG = DialogBuilder.class.getCanonicalName();

	/**
	 * Receives the element of the keys array at the index of the row the user tapped.
	 */
	public interface SpinnerDialogHandler<K> {
		void handleSelected(K k);
	}

	private final Context context;
	private String title;
	private String message;
	private Runnable runnable;
	private String email;
	private String emailSubject;
	private String confirmMessage;
	private String cancelMessage;
	private Runnable cancelRunnable;
	/**
	 * Only setHtmlMessage sets this flag. The error and confirm dialogs then parse the message
	 * with Html.fromHtml; the info dialog still shows it as plain text.
	 */
	private boolean isHtml;

	DialogBuilder(final Context ctx) {
		this.context = ctx;
	}

	DialogBuilder setMessage(final String m) {
		this.message = m;
		return this;
	}

	DialogBuilder setHtmlMessage(final String m) {
		this.isHtml = true;
		this.message = m;
		return this;
	}

	DialogBuilder setTitle(final String t) {
		this.title = t;
		return this;
	}

	/**
	 * A null dialog is accepted, and dismiss failures are only logged.
	 */
	static void hide(final ProgressDialog progressDialog) {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception ex) {
				Log.e(TAG, "*** error hiding progress dialog", ex);
			}
		}
	}

	/**
	 * Returns null if the dialog could not be shown, which hide accepts. A null title or message
	 * falls back to the wait strings.
	 */
	ProgressDialog buildProgressDialog() {
		ProgressDialog progressDialog = null;
		try {
			progressDialog = ProgressDialog.show(this.context, this.title == null ? this.context.getString(R.string.process_all_wait_title) : this.title,
					this.message == null ? this.context.getString(R.string.process_all_wait_message) : this.message);
		} catch (Exception ex) {
			Log.e(TAG, "*** error creating progress dialog", ex);
		}
		return progressDialog;
	}

	DialogBuilder setRunnable(final Runnable r) {
		this.runnable = r;
		return this;
	}

	/**
	 * The neutral OK button always closes the dialog and runs the runnable only when one was set.
	 */
	void buildErrorDialog() {
		try {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
			builder.setTitle(this.title == null ? this.context.getString(R.string.all_error_title) : this.title)
					.setMessage(this.isHtml ? Html.fromHtml(this.message) : this.message)
					.setNeutralButton(this.context.getString(R.string.all_ok),
							this.runnable == null ? null :
									(di, i) -> this.runnable.run()).show();
		} catch (final Exception ex) {
			Log.e(TAG, "error creating error dialog", ex);
		}
	}

	/**
	 * The positive button calls runnable without a null check, so setRunnable must come first.
	 * With setCancelable(false), the dialog closes only through its buttons.
	 */
	void buildConfirmDialog() {
		try {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
			builder.setTitle(this.title == null ? this.context.getString(R.string.all_confirm_title) : this.title)
					.setMessage(this.isHtml ? Html.fromHtml(this.message) : this.message)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(this.confirmMessage == null ? this.context.getString(android.R.string.yes) : this.confirmMessage,
							(di, i) -> this.runnable.run())
					.setNegativeButton(this.cancelMessage == null ? this.context.getString(android.R.string.no) : this.cancelMessage,
							this.cancelRunnable == null ? null :
									(dialog, which) -> this.cancelRunnable.run())
					.setCancelable(false).show();
		} catch (final Exception ex) {
			Log.e(TAG, "error creating error dialog", ex);
		}
	}

	void buildInfoDialog() {
		// Not wrapped in a try, so failures while showing this dialog propagate to the caller.
		android.app.AlertDialog alert = new android.app.AlertDialog.Builder(context).create();
		alert.setTitle(context.getString(R.string.all_info));
		alert.setMessage(this.message);
		// The email button appears only when a destination was set, and it sends the dialog's
		// message as the mail body.
		if (this.email != null) {
			alert.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.all_send_email), (dialog, buttonPressed) -> {
				dialog.dismiss();
				sendEmail(this.message);
			});
		}

		alert.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.all_ok), (dialog, buttonPressed) -> {
			dialog.dismiss();
			if (this.runnable != null) {
				this.runnable.run();
			}
		});
		alert.show();
	}

	private void sendEmail(final String m) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type steers the chooser toward mail apps.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{this.email});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, this.emailSubject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, m);
		try {
			context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			// no mail app available, nothing to do
		}
	}


	DialogBuilder setDestinationEmail(final String e) {
		this.email = e;
		return this;
	}

	DialogBuilder setEmailSubject(final String s) {
		this.emailSubject = s;
		return this;
	}

	DialogBuilder setConfirmMessage(final String m) {
		this.confirmMessage = m;
		return this;
	}

	DialogBuilder setCancelMessage(final String m) {
		this.cancelMessage = m;
		return this;
	}

	DialogBuilder setCancelRunnable(final Runnable r) {
		this.cancelRunnable = r;
		return this;
	}

	/**
	 * Falls back to toString when the throwable has no message; an exception without a message
	 * then shows just its class name.
	 */
	public DialogBuilder setMessage(final Throwable th) {
		this.message = th.getMessage();
		if (this.message == null) {
			this.message = th.toString();
		}
		return this;
	}

	<K> void buildSpinnerDialog(final K[] ks, final String[] newNames, final SpinnerDialogHandler<K> handler) {
		// ks and newNames must line up index by index, since tapping row which returns ks[which].
		// This dialog is not wrapped in a try.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setTitle(this.title);
		builder.setItems(newNames, (di, which) -> {
			di.dismiss();
			handler.handleSelected(ks[which]);
		});
		builder.show();
	}
}
