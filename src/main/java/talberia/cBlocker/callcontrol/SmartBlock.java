/*
 * Offers to turn a frequently calling number into a rule. showSmartBlockNotification posts a
 * notification when an unblocked number has at least two short calls; showSmartBlockDialog asks
 * the user to block or allow it, and both buttons and a cancel end the process. addBlockRule and
 * addAllowRule append one entry to the matching list in the JSON config and push the whole config
 * back.
 */
package talberia.cBlocker.callcontrol;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import talberia.cBlocker.NotificationHelper;
import talberia.cBlocker.account.BlockAction;
import talberia.cBlocker.account.BlockDatabase;
import talberia.cBlocker.account.CallDirection;
import talberia.cBlocker.account.CallLogEntry;
import talberia.cBlocker.account.ConfigManager;
import talberia.cBlocker.res.DrawableRes;
import talberia.cBlocker.res.StringRes;
import talberia.crash.CrashHandler;

import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmartBlock {
    public static void showSmartBlockNotification(Context context, Handler handler, BlockAction action, String name, String number) {
        if (BlockDatabase.hasSmartBlock(context)) {
            if (action != null && action != BlockAction.NEVER_BLOCK) {
                // The outer test already excludes NEVER_BLOCK, so only NO_ACTION gets here; a null
                // action, an allowed number or any blocking action posts nothing.
                if (action == BlockAction.NO_ACTION || action == BlockAction.NEVER_BLOCK) {
                    /* Suggest blocking an unblocked number that keeps calling */
                    int numShortCalls = CallLogEntry.countShortCalls(context, number, 2);
                    // Needs at least two short calls from the number.
                    if (numShortCalls >= 2) {
                        Context applicationContext = context.getApplicationContext();
                        // Example: name Office and number 5551234 show as Office (5551234); an
                        // empty name shows only the number.
                        String displayName = !TextUtils.isEmpty(name) ? String.format("%s (%s)", name, number) : number;
                        String title = applicationContext.getString(StringRes.smartBlockTitle);
                        String message = applicationContext.getString(StringRes.smartBlockMessage);
                        message = String.format(message, displayName);

                        // The raw name and number go with notification 30, the name only when
                        // non-empty.
                        Hashtable<String, String> extras = new Hashtable<String, String>();
                        if (!TextUtils.isEmpty(name))
                            extras.put("NAME", name);
                        extras.put("NUMBER", number);

                        NotificationHelper.showNotification(context, title, message,
                                30, false,
                                DrawableRes.icon, "SMART_FILTER", extras);
                    }
                }
            }

        }
    }

    public static void showSmartBlockDialog(Context context, Handler handler, String number, String name) {
        AddBlockRuleClickListener btn1Click = new AddBlockRuleClickListener(context, name, number);
        AddAllowRuleClickListener btn2Click = new AddAllowRuleClickListener(context, name, number);


        // number becomes the display form only after both listeners captured the raw value, so a
        // saved rule gets the plain number.
        if (!TextUtils.isEmpty(name))
            number = String.format("%s (%s)", name, number);
        String title = context.getString(StringRes.smartBlockTitle);
        String btn1Text = context.getString(StringRes.smartBlockButton1Message);
        String btn2Text = context.getString(StringRes.smartBlockButton2Message);
        String message = context.getString(StringRes.smartBlockMessage);
        message = String.format(message, number);

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title);
        alert.setIcon(DrawableRes.icon);
        alert.setMessage(message);
        alert.setPositiveButton(btn1Text, btn1Click);
        alert.setNegativeButton(btn2Text, btn2Click);
        // Cancelling exits too, so every way out of the dialog ends the process.
        alert.setOnCancelListener(new ExitOnCancelListener());
        alert.show();
    }

    /**
     * Ends the process with status 0, right after a rule is saved or the dialog is cancelled.
     */
    static void exitApp() {
        System.exit(0);
    }

    /**
     * Needs block.entries to be an array in the config; a missing key makes the get calls throw,
     * and that, like every other failure, is reported and no rule is added.
     */
    static void addBlockRule(Context context, String name, String number) {
        try {
            JSONObject config = ConfigManager.getConfig(context);
            if (config == null)
                throw new Exception("Can't read config data");
            JSONObject block = config.getJSONObject("block");
            if (block == null)
                throw new Exception("Can't read config-block data");
            JSONArray entries = block.getJSONArray("entries");
            if (entries == null)
                throw new Exception("Can't read config-block-entries data");
            JSONObject entry = new JSONObject();
            // Id is the current time in epoch ms.
            entry.put("id", (new Date()).getTime());
            if (!TextUtils.isEmpty(name))
                entry.put("tag", name);
            entry.put("pattern", number);
            // Saved as a HUNG_UP rule for incoming calls, the action IncomingCallBlocker handles
            // with handleCall.
            entry.put("action", BlockAction.HUNG_UP.value);
            entry.put("direction", CallDirection.INCOMING.value);
            // Appended in place inside config, so pushing config carries the new entry.
            entries.put(entry);
            ConfigManager.pushConfig(context, config);
        } catch (Throwable t) {
            CrashHandler.report(t);
        }
    }

    /**
     * Same steps on allow.entries; allow entries carry no action or direction.
     */
    static void addAllowRule(Context context, String name, String number) {
        try {
            JSONObject config = ConfigManager.getConfig(context);
            if (config == null)
                throw new Exception("Can't read config data");
            JSONObject allow = config.getJSONObject("allow");
            if (allow == null)
                throw new Exception("Can't read config-allow data");
            JSONArray entries = allow.getJSONArray("entries");
            if (entries == null)
                throw new Exception("Can't read config-allow-entries data");
            JSONObject entry = new JSONObject();
            entry.put("id", (new Date()).getTime());
            if (!TextUtils.isEmpty(name))
                entry.put("tag", name);
            entry.put("pattern", number);
            entries.put(entry);
            ConfigManager.pushConfig(context, config);
        } catch (Throwable t) {
            CrashHandler.report(t);
        }
    }

}
