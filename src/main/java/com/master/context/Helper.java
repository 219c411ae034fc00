package com.master.context;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Shows and hides the one progress dialog that the screens use while they wait for the server.
 */
public class Helper {

	private static ProgressDialog mProgressDialog;
	private static Context mDialogContext;

	private Helper() {}

	/**
	 * Shows a progress dialog with the given message. A dialog that is still open is closed
	 * first, so only one shows at a time. Must be called on the UI thread.
	 */
	public static void showProgressDialog(Context ctx, int messageId) {
		// Passing the stored context always matches, so whatever dialog is open is closed,
		// whichever screen showed it.
		dismiss(mDialogContext);
		mProgressDialog = new ProgressDialog(ctx);
		mProgressDialog.setMessage(ctx.getResources().getString(messageId));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		mDialogContext = ctx;
	}

	/**
	 * Closes the progress dialog that ctx showed. It may be called from any thread: the close is
	 * posted to the UI thread, so it runs after a show that was called before it.
	 */
	public static void hideProgressDialog(final Context ctx) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				dismiss(ctx);
			}
		});
	}

	private static void dismiss(Context ctx) {
		// A hide from another context leaves the dialog open; only the context that showed it can
		// close it.
		if (mProgressDialog != null && mDialogContext == ctx) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// Clearing both fields makes a second hide for the same context do nothing.
			mProgressDialog = null;
			mDialogContext = null;
		}
	}
}
