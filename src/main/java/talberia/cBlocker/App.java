package talberia.cBlocker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import talberia.cBlocker.callcontrol.SmartBlock;

/**
 * The activity that hosts the web UI. The plugin uses it as its Context, and notifications open it.
 */
public class App extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushSettingsTask.activity = this;

		Service.applyServiceState(this);

		if (AppHelper.isPackageInstalled(getPackageManager(), "talberia.cBlocker.Hidden")) {
			new Thread(new InitBroadcaster(this)).start();
		}

		// A tap on the smart-block notification opens the dialog for its number.
		Intent intent = getIntent();
		if (intent != null && "SMART_FILTER".equals(intent.getStringExtra("HANDLER"))) {
			SmartBlock.showSmartBlockDialog(this, new Handler(), intent.getStringExtra("NUMBER"),
					intent.getStringExtra("NAME"));
		}
	}
}
