package talberia.cBlocker.account;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import talberia.cBlocker.CallLogManager;
import talberia.crash.CrashHandler;

import java.util.Timer;

public class BlockerDbHelper extends SQLiteOpenHelper {
	Context context;
	static SQLiteDatabase database = null;
	static Timer timer;
	static DbCloseTask closeTask;

	public BlockerDbHelper(Context context) {
		super(context, "cBlockerDb", null, 1);
		this.context = context;
	}

	public SQLiteDatabase getDatabase() {
		return openDatabase();
	}

	public SQLiteDatabase openDatabase() {
		synchronized (BlockerDbHelper.class) {
			if ((database == null) || (!database.isOpen())) {
				database = getWritableDatabase();
			}

			try {
				if (timer != null)
					timer.cancel();
			} catch (Throwable e) {
				CrashHandler.report(e);
			}

			try {
				DbCloseTask dbCloseTask = new DbCloseTask(this);
				closeTask = dbCloseTask;
				timer = new Timer();
				timer.schedule(dbCloseTask, 30000L);
			} catch (Throwable e) {
				CrashHandler.report(e);
			}

			return database;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table callLogs (_id INTEGER primary key autoincrement, "
				+ "idPhoneLog INTEGER, number TEXT NOT NULL, name TEXT NOT NULL, "
				+ "duration INTEGER NOT NULL, time  DATETIME NOT NULL, "
				+ "callType INTEGER NOT NULL, actionTaken INTEGER NOT NULL, "
				+ "reason TEXT, message TEXT, hidden BOOLEAN);");

		db.execSQL("CREATE TRIGGER CallLogTrigger AFTER INSERT ON callLogs BEGIN "
				+ "DELETE FROM callLogs WHERE _id NOT IN (SELECT _id FROM callLogs ORDER BY time DESC LIMIT "
				+ "400"
				+ "); END;");

		CallLogManager.importCallLog(this.context, db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
