package talberia.cBlocker.account;

import java.util.TimerTask;

class DbCloseTask extends TimerTask {
	final BlockerDbHelper dbHelper;

	DbCloseTask(BlockerDbHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	public void run() {
		synchronized (BlockerDbHelper.class) {
			if (BlockerDbHelper.closeTask != this)
				return;
			try {
				if (BlockerDbHelper.database.isOpen())
					BlockerDbHelper.database.close();
			} finally {
				BlockerDbHelper.timer = null;
				BlockerDbHelper.database = null;
			}
		}
	}
}
