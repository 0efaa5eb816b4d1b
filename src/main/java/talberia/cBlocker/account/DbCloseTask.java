package talberia.cBlocker.account;

import java.util.TimerTask;

class DbCloseTask extends TimerTask {
	final BlockerDbHelper dbHelper;

	DbCloseTask(BlockerDbHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	public void run() {
		try {
			if (BlockerDbHelper.database.isOpen())
				BlockerDbHelper.database.close();
		} finally {
			BlockerDbHelper.timer = null;
			BlockerDbHelper.database = null;
		}
	}
}
