/*
 * Runnable that refresh runs on a background thread to rebuild and store the database.
 */
package talberia.cBlocker.account;

import android.content.Context;

class DatabaseLoadTask implements Runnable {

    private final Context context;

    DatabaseLoadTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        BlockDatabase.create(this.context);
    }
}
