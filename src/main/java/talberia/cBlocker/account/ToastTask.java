package talberia.cBlocker.account;

import android.content.Context;
import android.widget.Toast;

class ToastTask implements Runnable {
	private final Context context;
	private final String message;

	ToastTask(Context context, String message) {
		this.context = context;
		this.message = message;
	}

	public void run() {
		Toast.makeText(this.context, this.message, Toast.LENGTH_LONG).show();
	}
}
