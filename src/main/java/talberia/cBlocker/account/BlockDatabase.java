/*
 * Turns a JSON configuration into lookup tables that decide whether a phone number is hidden from
 * the call log, always allowed or blocked, and keeps time rules for call forwarding and silence.
 * The private constructor fetches the config, and load fills the tables through rebuildBlock,
 * rebuildAllow and rebuildHide. These pass each section's entries, contact ids and selected groups
 * to loadEntries, loadContacts and loadGroups. getInstance returns the static copy first, then a
 * copy serialized in preferences, and only then builds a new one. findDecisions reads the hide,
 * allow and block tables in that order, and refresh drops both cached copies and rebuilds on a
 * background thread.
 */
package talberia.cBlocker.account;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Pattern;

import org.apache.http.auth.InvalidCredentialsException;
import org.json.JSONArray;
import org.json.JSONObject;

import talberia.cBlocker.ContactsHelper;
import talberia.cBlocker.res.StringRes;
import talberia.crash.CrashHandler;

public class BlockDatabase implements Serializable {

    /**
     * Incoming exact-number table, keyed by the PhoneNumberUtils.toCallerIDMinMatch form of the
     * configured number; findDecisions computes the same form for the looked-up number, so numbers
     * sharing a min-match form share one entry.
     */
    private Hashtable blockedNumbers; // Pattern/Decision
    /**
     * Keys are regular expressions built by quotePattern, matched against the whole trimmed,
     * upper-cased number.
     */
    private Hashtable blockedPatterns; // Pattern/Decision
    /**
     * Outgoing counterparts of the two tables above; findDecisions reads them only when the
     * direction is CallDirection.OUTGOING.
     */
    private Hashtable outgoingBlockedNumbers; // Pattern/Decision
    private Hashtable outgoingBlockedPatterns; // Pattern/Decision
    /**
     * Keyed by SpecialGroup caller types; loadGroups fills it from group ids carrying the P-, S-
     * or H- prefix.
     */
    private Hashtable blockedTypes; // Type/Decision
    private Hashtable outgoingBlockedTypes; // Type/Decision
    /**
     * The allow and hide tables hold both directions in one table, because rebuildAllow and
     * rebuildHide pass the same table as both the incoming and outgoing target.
     */
    private Hashtable allowedNumbers; // Pattern/Decision
    private Hashtable allowedPatterns; // Pattern/Decision
    private Hashtable allowedTypes; // Type/Decision
    private Hashtable hiddenNumbers; // Pattern/Decision
    private Hashtable hiddenPatterns; // Pattern/Decision
    private Hashtable hiddenTypes; // Type/Decision
    /**
     * TimeRule objects in config order; the getActive methods return the first one active now, so
     * earlier rules win where rules overlap.
     */
    private ArrayList callForwardRules;
    private ArrayList silenceRules;
    /**
     * Both codes come from the callForward section; getActiveCallForward returns null unless both
     * are non-empty.
     */
    private String activationCode;
    private String deactivationCode;

    /**
     * Shared cached copy. getInstance fills it, refresh sets it back to null, and create never
     * sets it.
     */
    private static BlockDatabase instance = null;

    /**
     * Every table starts empty before loading, so a missing config or a failure part way leaves a
     * usable database holding whatever was filled so far. InvalidCredentialsException is dropped
     * without a report, while any other throwable goes to CrashHandler.
     */
    private BlockDatabase(Context context) {

        this.blockedNumbers = new Hashtable();
        this.blockedPatterns = new Hashtable();
        this.outgoingBlockedNumbers = new Hashtable();
        this.outgoingBlockedPatterns = new Hashtable();
        this.blockedTypes = new Hashtable();
        this.outgoingBlockedTypes = new Hashtable();
        this.allowedNumbers = new Hashtable();
        this.allowedPatterns = new Hashtable();
        this.allowedTypes = new Hashtable();
        this.hiddenNumbers = new Hashtable();
        this.hiddenPatterns = new Hashtable();
        this.hiddenTypes = new Hashtable();
        this.callForwardRules = new ArrayList();
        this.silenceRules = new ArrayList();
        this.activationCode = null;
        this.deactivationCode = null;
        try {
            JSONObject config = ConfigManager.getConfig(context);
            this.load(context, config);
        } catch (InvalidCredentialsException ice) {
            // Ignore
        } catch (Throwable t) {
            CrashHandler.report(t);
        }
    }

    /**
     * A null config leaves every table and rule list empty. The top-level groups array holds the
     * group definitions that the block, allow and hide sections refer to by id, so it is read once
     * and handed to all three.
     */
    private synchronized void load(Context context, JSONObject config) {

        if (config == null) {return;}

        JSONArray groups = config.optJSONArray("groups");
        this.rebuildBlock(context, config, groups);
        this.rebuildAllow(context, config, groups);
        this.rebuildHide(context, config, groups);
        // loadCalendar appends to the given list; this is safe because load runs only from the
        // constructor, on freshly emptied lists.
        this.loadCalendar(config, "callForward", this.callForwardRules);
        this.loadCalendar(config, "silence", this.silenceRules);

        JSONObject callForward = config.optJSONObject("callForward");
        if (callForward != null) {
            // Codes are set only when a callForward section exists; otherwise they stay null from
            // the constructor.
            this.activationCode = callForward.optString("activationCode");
            this.deactivationCode = callForward.optString("deactivationCode");
        }
    }

    /**
     * Appends one TimeRule per entry to rules. Missing times default to 0 and missing day flags
     * to false.
     */
    private void loadCalendar(JSONObject config, String sectionName, ArrayList rules) {

        Log.v("talberia.cBlocker","Re-Building Calendar data for " + sectionName);

        JSONObject section = config.optJSONObject(sectionName);
        if (section == null) {return;}

        boolean active;
        // A missing enabled key counts as enabled; only an explicit false skips the section.
        if (section.has("enabled")) {
            active = section.optBoolean("enabled");
        } else {
            active = true;
        }
        if (!active) {return;}

        JSONArray entries = section.optJSONArray("entries");
        if (entries == null) {return;}

        for (int i = 0; i < entries.length(); i++) {

            JSONObject entry = entries.optJSONObject(i);
            // Array items that are not JSON objects are skipped rather than failing the whole
            // section.
            if (entry == null) {continue;}

            TimeRule r = new TimeRule();

            r.startTime = entry.optLong("startTime");
            r.endTime = entry.optLong("endTime");
            r.monday = entry.optBoolean("mon");
            r.tuesday = entry.optBoolean("tue");
            r.wednesday = entry.optBoolean("wed");
            r.thursday = entry.optBoolean("thu");
            r.friday = entry.optBoolean("fri");
            r.saturday = entry.optBoolean("sat");
            r.sunday = entry.optBoolean("sun");
            // org.json optString yields an empty string when "number" is absent.
            r.number = entry.optString("number");

            rules.add(r);
        }
    }

    /**
     * Returns null when no database could be obtained.
     */
    public static String getActivationCode(Context context) {
        BlockDatabase db = getInstance(context);
        if (db == null) {return null;}
        return db.activationCode;
    }

    public static String getDeactivationCode(Context context) {
        BlockDatabase db = getInstance(context);
        if (db == null) {return null;}
        return db.deactivationCode;
    }

    /**
     * Block is the only section with separate outgoing tables. It passes no action, direction or
     * tag override, so each entry, contact or group supplies its own action and direction. Reason
     * ids differ by source: exact number, pattern, contact, then group number, group pattern and
     * group contact.
     */
    private void rebuildBlock(Context context, JSONObject config, JSONArray groups) {
        Log.v("talberia.cBlocker","Re-Building Block data");
        JSONObject block = config.optJSONObject("block");

        if (block == null) {return;}

        boolean active;
        if (block.has("enabled")) {
            active = block.optBoolean("enabled");
        } else {
            active = true;
        }
        if (!active) {return;}

        loadEntries(context, block, this.blockedNumbers, this.blockedPatterns, this.outgoingBlockedNumbers, this.outgoingBlockedPatterns, StringRes.callBlockedReason1, StringRes.callBlockedReason2, null, null, null);
        loadContacts(context, block, this.blockedNumbers, this.outgoingBlockedNumbers, StringRes.callBlockedReason3, null, null, null);
        loadGroups(context, groups, block, this.blockedNumbers, this.blockedPatterns, this.outgoingBlockedNumbers, this.outgoingBlockedPatterns, this.blockedTypes, this.outgoingBlockedTypes, StringRes.callBlockedReason4, StringRes.callBlockedReason5, StringRes.callBlockedReason6, null);
    }
    /**
     * Unlike block and hide, this section is read whether or not it carries an enabled key. Every
     * allow decision gets the action NEVER_BLOCK, whatever the entry says.
     */
    private void rebuildAllow(Context context, JSONObject config, JSONArray groups) {

        Log.v("talberia.cBlocker","Re-Building Allow data");
        JSONObject allow = config.optJSONObject("allow");

        if (allow == null) {return;}

        loadEntries(context, allow, this.allowedNumbers, this.allowedPatterns, this.allowedNumbers, this.allowedPatterns, StringRes.callAllowedReason1, StringRes.callAllowedReason2, BlockAction.NEVER_BLOCK.value, null, null);
        loadContacts(context, allow, this.allowedNumbers, this.allowedNumbers, StringRes.callAllowedReason3, BlockAction.NEVER_BLOCK.value, null, null);
        loadGroups(context, groups, allow, this.allowedNumbers, this.allowedPatterns, this.allowedNumbers, this.allowedPatterns, this.allowedTypes, this.allowedTypes, StringRes.callAllowedReason4, StringRes.callAllowedReason5, StringRes.callAllowedReason6, BlockAction.NEVER_BLOCK.value);
    }
    /**
     * Same flow as rebuildBlock, but into the single hide tables, with the action forced to
     * HIDE_FROM_CALL_LOG.
     */
    private void rebuildHide(Context context, JSONObject config, JSONArray groups) {

        Log.v("talberia.cBlocker","Re-Building Hide data");
        JSONObject hide = config.optJSONObject("hide");

        if (hide == null) {return;}

        boolean active;
        if (hide.has("enabled")) {
            active = hide.optBoolean("enabled");
        } else {
            active = true;
        }
        if (!active) {return;}

        loadEntries(context, hide, this.hiddenNumbers, this.hiddenPatterns, this.hiddenNumbers, this.hiddenPatterns, StringRes.callHiddenReason1, StringRes.callHiddenReason2, BlockAction.HIDE_FROM_CALL_LOG.value, null, null);
        loadContacts(context, hide, this.hiddenNumbers, this.hiddenNumbers, StringRes.callHiddenReason3, BlockAction.HIDE_FROM_CALL_LOG.value, null, null);
        loadGroups(context, groups, hide, this.hiddenNumbers, this.hiddenPatterns, this.hiddenNumbers, this.hiddenPatterns, this.hiddenTypes, this.hiddenTypes, StringRes.callHiddenReason4, StringRes.callHiddenReason5, StringRes.callHiddenReason6, BlockAction.HIDE_FROM_CALL_LOG.value);
    }

    /**
     * Adds one decision per usable entry. The action and direction come from the override when one
     * is given, else from the entry's own field, else null. tagOverride is the group tag when
     * called from loadGroups, and buildDecision combines it with the entry's tag.
     */
    private static void loadEntries(Context context, JSONObject config, Hashtable normalEntries, Hashtable patternEntries, Hashtable outgoingNormalEntries, Hashtable outgoingPatternEntries, int numberReason, int patternReason, Integer actionOverride, Integer directionOverride, String tagOverride) {

        if (config == null) {return;}
        JSONArray entries = config.optJSONArray("entries");
        if (entries == null) {return;}

        for (int i = 0; i < entries.length(); i++) {

            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) {continue;}

            String pattern = entry.optString("pattern");
            // Entries without a pattern are skipped, so an empty string never becomes a key.
            if (TextUtils.isEmpty(pattern)) {continue;}

            String tagValue = entry.optString("tag");

            Integer action;
            if (actionOverride != null) {
                action = actionOverride;
            } else if (entry.has("action")) {
                action = entry.optInt("action");
            } else {
                action = null;
            }

            Integer direction;
            if (directionOverride != null) {
                direction = directionOverride;
            } else if (entry.has("direction")) {
                direction = entry.optInt("direction");
            } else {
                direction = null;
            }

            // A pattern holding '*' or '#' is treated as a wildcard and stored as a regex.
            // Anything else is an exact number and is stored by min-match form.
            if (pattern.contains("*") || pattern.contains("#")) {
                BlockDecision decision = buildDecision(action, patternReason, tagValue, tagOverride);
                // Absent, 0 or INCOMING fills the incoming table, OUTGOING the outgoing one, and
                // IN_OUT both. Any other value drops the entry. The allow and hide sections, whose
                // tables serve both directions, pass their own tables as the outgoing ones.
                if (direction == null || direction == 0 || direction == CallDirection.INCOMING.value) {
                    patternEntries.put(quotePattern(pattern), decision);
                } else if (direction == CallDirection.OUTGOING.value) {
                    outgoingPatternEntries.put(quotePattern(pattern), decision);
                } else if (direction == CallDirection.IN_OUT.value) {
                    outgoingPatternEntries.put(quotePattern(pattern), decision);
                    patternEntries.put(quotePattern(pattern), decision);
                }
            } else {
                // A value with no digits to match can give an empty min-match form; it is skipped
                // so it cannot become a key that other lookups might hit.
                String minMatch = PhoneNumberUtils.toCallerIDMinMatch(pattern);
                if (TextUtils.isEmpty(minMatch)) {continue;}
                BlockDecision decision = buildDecision(action, numberReason, tagValue, tagOverride);
                if (direction == null || direction == 0 || direction == CallDirection.INCOMING.value) {
                    normalEntries.put(minMatch, decision);
                } else if (direction == CallDirection.OUTGOING.value) {
                    outgoingNormalEntries.put(minMatch, decision);
                } else if (direction == CallDirection.IN_OUT.value) {
                    normalEntries.put(minMatch, decision);
                    outgoingNormalEntries.put(minMatch, decision);
                }
            }
        }
    }

    /**
     * Resolves each listed contact id to all of that contact's phone rows in the contacts provider
     * and stores every number by min-match form. The contact's configured name is used as the tag.
     * The action and direction follow the same override, field, null order as loadEntries.
     */
    private static void loadContacts(Context context, JSONObject config, Hashtable normalEntries, Hashtable outgoingNormalEntries, int contactReason, Integer actionOverride, Integer directionOverride, String tagOverride) {

        JSONArray contacts = config.optJSONArray("contacts");
        if (contacts == null) {return;}

        ContentResolver cr = context.getContentResolver();

        for (int i = 0; i < contacts.length(); i++) {

            JSONObject contact = contacts.optJSONObject(i);
            if (contact == null) {continue;}

            String id = contact.optString("id");
            String name = contact.optString("name");

            Integer action;
            if (actionOverride != null) {
                action = actionOverride;
            } else if (contact.has("action")) {
                action = contact.optInt("action");
            } else {
                action = null;
            }

            Integer direction;
            if (directionOverride != null) {
                direction = directionOverride;
            } else if (contact.has("direction")) {
                direction = contact.optInt("direction");
            } else {
                direction = null;
            }

            Cursor phones = null;
            try {
                //noinspection deprecation
                phones = cr.query(
                    ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                    new String[] { id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE},
                    null
                );
                // One contact can have several phone rows; each one produces its own table entry
                // sharing the same action and name.
                while (phones.moveToNext()) {
                    //noinspection deprecation
                    String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    phoneNumber = PhoneNumberUtils.toCallerIDMinMatch(phoneNumber);
                    if (TextUtils.isEmpty(phoneNumber)) {continue;}
                    BlockDecision decision = buildDecision(action, contactReason, name, tagOverride);
                    if (direction == null || direction == 0 || direction == CallDirection.INCOMING.value) {
                        normalEntries.put(phoneNumber, decision);
                    } else if (direction == CallDirection.OUTGOING.value) {
                        outgoingNormalEntries.put(phoneNumber, decision);
                    } else if (direction == CallDirection.IN_OUT.value) {
                        normalEntries.put(phoneNumber, decision);
                        outgoingNormalEntries.put(phoneNumber, decision);
                    }
                }
            } catch (Throwable t) {
                // Any throwable from the query or the cursor is reported, and the loop carries on
                // with the next contact.
                CrashHandler.report(t);
            } finally {
                // The cursor is closed in finally so a failure on one contact does not leave it
                // open.
                if (phones != null && !phones.isClosed()) {
                    phones.close();
                }
            }
        }
    }

    /**
     * Merges the entry or contact tag (tag1) with the group tag (tag2). For example, tag1 "Sales "
     * and tag2 "Work" give "Sales (Work)". An empty tag1 with tag2 "Work" gives "Work", and an
     * empty tag2 leaves tag1 untouched, untrimmed.
     */
    private static BlockDecision buildDecision(Integer action, int reason, String tag1, String tag2) {

        String tag;

        if (TextUtils.isEmpty(tag1) && !TextUtils.isEmpty(tag2)) {
            tag = tag2;
        } else if (!TextUtils.isEmpty(tag1) && !TextUtils.isEmpty(tag2)) {
            tag = tag1.trim() + " (" + tag2.trim() + ")";
        } else {
            tag = tag1;
        }

        return new BlockDecision(action, reason, tag);
    }

    /**
     * Each selected group carries an id and an optional action and direction. actionOverride beats
     * the group's action, but the direction is always the group's own. Caller-type codes go
     * straight into the type tables. Any other id is looked up among the top-level definitions,
     * whose entries and contacts are then loaded with the group's action, direction and tag forced
     * on them.
     */
    private static void loadGroups(Context context, JSONArray groups, JSONObject config, Hashtable normalEntries, Hashtable patternEntries, Hashtable outgoingNormalEntries, Hashtable outgoingPatternEntries, Hashtable typeEntries, Hashtable outgoingTypeEntries, int numberReason, int patternReason, int contactReason, Integer actionOverride) {

        // groups selected in this section; their definitions are looked up in the top-level groups
        JSONArray selectedGroups = config.optJSONArray("groups");
        // Without both the section's selection and the top-level definitions there is nothing to
        // resolve, so even caller-type codes are skipped.
        if (selectedGroups == null || groups == null) {return;}

        for (int i = 0; i < selectedGroups.length(); i++) {

            JSONObject group = selectedGroups.optJSONObject(i);
            if (group == null) {continue;}

            String groupId = group.optString("id");
            if (groupId == null) {continue;}
            // Ids are compared after trimming on both sides, so " work " selects a definition with
            // id "work".
            groupId = groupId.trim();
            if (TextUtils.isEmpty(groupId)) {continue;}

            Integer action;
            if (actionOverride != null) {
                action = actionOverride;
            } else if (group.has("action")) {
                action = group.optInt("action");
            } else {
                action = null;
            }

            Integer direction;
            if (group.has("direction")) {
                direction = group.optInt("direction");
            } else {
                direction = null;
            }

            // These prefixes mark caller-type codes, not user groups. A code that matches no
            // SpecialGroup is ignored.
            if (groupId.startsWith("P-") || groupId.startsWith("S-") || groupId.startsWith("H-")) {
                // Finds the SpecialGroup whose label equals the id exactly; case and any extra
                // characters prevent a match.
                SpecialGroup callerType = null;
                for (SpecialGroup ct: SpecialGroup.values()) {
                    if (ct.getLabel().contentEquals(groupId)) {
                        callerType = ct;
                        break;
                    }
                }
                if (callerType != null) {
                    // The caller type's localized display name becomes the decision's tag.
                    BlockDecision decision = new BlockDecision(action, "", callerType.getDisplayName(context));
                    if (direction == null || direction == 0 || direction == CallDirection.INCOMING.value) {
                        typeEntries.put(callerType, decision);
                    } else if (direction == CallDirection.OUTGOING.value) {
                        outgoingTypeEntries.put(callerType, decision);
                    } else if (direction == CallDirection.IN_OUT.value) {
                        typeEntries.put(callerType, decision);
                        outgoingTypeEntries.put(callerType, decision);
                    }
                }
            } else {
                // Scans the definitions in order and uses only the first one whose trimmed id
                // matches; later duplicates are ignored.
                for (int j = 0; j < groups.length(); j++) {
                    JSONObject groupDefinition = groups.optJSONObject(j);
                    if (groupDefinition == null) {continue;}
                    String definitionId = groupDefinition.optString("id");
                    if (TextUtils.isEmpty(definitionId)) {continue;}
                    definitionId = definitionId.trim();
                    if (definitionId.contentEquals(groupId)) {
                        String groupName = groupDefinition.optString("tag");
                        loadEntries(context, groupDefinition, normalEntries, patternEntries, outgoingNormalEntries, outgoingPatternEntries, numberReason, patternReason, action, direction, groupName);
                        loadContacts(context, groupDefinition, normalEntries, outgoingNormalEntries, contactReason, action, direction, groupName);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Checks only the incoming blocked types. matchCallerType never matches SMART, so this method
     * is the only way the code reports that type.
     */
    public static boolean hasSmartBlock(Context context) {
        BlockDatabase db = getInstance(context);
        if (db == null) {return false;}
        return (db.blockedTypes.get(SpecialGroup.SMART) != null);
    }

    /**
     * Returns null unless both forwarding codes are set, so a rule never becomes active without a
     * way to switch forwarding on and off. Otherwise it returns the first rule active at the
     * current local time. Any throwable is reported and yields null.
     */
    public static TimeRule getActiveCallForward(Context context) {

        try {

            BlockDatabase db = getInstance(context);
            if (db == null) {return null;}

            if (TextUtils.isEmpty(db.activationCode) || TextUtils.isEmpty(db.deactivationCode)) {
                return null;
            }

            Time now = new Time();
            now.setToNow();

            for (Object o: db.callForwardRules) {
                TimeRule r = (TimeRule)o;
                if (r == null) {continue;}
                if (r.isActiveAt(now)) {return r;}
            }

        } catch (Throwable t) {
            CrashHandler.report(t);
        }

        return null;
    }

    /**
     * Same scan as getActiveCallForward but without the code check. Null means no silence rule
     * applies now.
     */
    public static TimeRule getActiveSilence(Context context) {

        try {

            BlockDatabase db = getInstance(context);
            if (db == null) {return null;}

            Time now = new Time();
            now.setToNow();

            for (Object o: db.silenceRules) {
                TimeRule r = (TimeRule)o;
                if (r == null) {continue;}
                if (r.isActiveAt(now)) {return r;}
            }

        } catch (Throwable t) {
            CrashHandler.report(t);
        }

        return null;
    }

    /**
     * Uses the cached or freshly built database; a null database yields an empty list.
     */
    public static ArrayList findDecisions(Context context, String number, CallDirection callDirection) {
        return findDecisions(getInstance(context), context, number, callDirection);
    }

    // Collects the hide, allow and block decisions that apply to a number
    public static ArrayList findDecisions(BlockDatabase db, Context context, String number, CallDirection callDirection) {

        ArrayList decisions = new ArrayList();

        if (db != null) {

            // A null number becomes "-1", which matchCallerType treats as UNKNOWN.
            if (number == null) {number = "-1";}

            // Upper-casing lets the word checks in matchCallerType, such as "PRIVATE", match any
            // letter case.
            String uNumber = number.trim().toUpperCase();

            BlockDecision decision;

            boolean hiddenNumberFound = false;

            String num = PhoneNumberUtils.toCallerIDMinMatch(uNumber);

            decision = ((BlockDecision) db.hiddenNumbers.get(num));
            if (decision != null) {
                decisions.add(decision);
                hiddenNumberFound = true;
            } else {
                // Hashtable enumeration order is unspecified, so when several hide patterns match,
                // which one is returned is not fixed.
                Enumeration keys = db.hiddenPatterns.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    if (Pattern.matches(key, uNumber)) {
                        decisions.add(db.hiddenPatterns.get(key));
                        hiddenNumberFound = true;
                        break;
                    }
                }
            }

            // Hide types are checked only when no hide number or pattern matched, and several
            // types can add decisions for one number.
            if (!hiddenNumberFound) {
                Enumeration keys = db.hiddenTypes.keys();
                while (keys.hasMoreElements()) {
                    SpecialGroup type = (SpecialGroup)keys.nextElement();
                    decision = matchCallerType(context, type, uNumber, db.hiddenTypes);
                    if (decision != null) {
                        decisions.add(decision);
                    }
                }
            }

            // An allow match by number or pattern returns at once, so no block table is consulted,
            // but hide decisions already collected stay in the list.
            decision = ((BlockDecision) db.allowedNumbers.get(num));
            if (decision != null) {
                decisions.add(decision);
                return decisions;
            } else {
                Enumeration keys = db.allowedPatterns.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    if (Pattern.matches(key, uNumber)) {
                        decisions.add(db.allowedPatterns.get(key));
                        return decisions;
                    }
                }
            }

            // Allow-type matches are recorded but do not stop the search, so block decisions can
            // still follow them.
            Enumeration keys = db.allowedTypes.keys();
            while (keys.hasMoreElements()) {
                SpecialGroup type = (SpecialGroup)keys.nextElement();
                decision = matchCallerType(context, type, uNumber, db.allowedTypes);
                if (decision != null) {
                    decisions.add(decision);
                }
            }

            BlockDecision hiddenBlockType = null;
            if (!hiddenNumberFound) {
                // matchCallerType never matches HIDE_BLOCKED, so that hide type only appears here,
                // placed just before a block decision to hide blocked calls. It is skipped when a
                // number or pattern hide decision is already in the list.
                hiddenBlockType = ((BlockDecision)db.hiddenTypes.get(SpecialGroup.HIDE_BLOCKED));
            }

            // Only the block step separates directions; the hide and allow tables above serve
            // both.
            if (callDirection == CallDirection.OUTGOING) {
                decision = ((BlockDecision) db.outgoingBlockedNumbers.get(num));
            } else {
                decision = ((BlockDecision) db.blockedNumbers.get(num));
            }
            if (decision != null) {
                if (hiddenBlockType != null) {
                    decisions.add(hiddenBlockType);
                }
                decisions.add(decision);
                return decisions;
            }

            Hashtable patterns;
            if (callDirection == CallDirection.OUTGOING) {
                patterns = db.outgoingBlockedPatterns;
            } else {
                patterns = db.blockedPatterns;
            }
            // The first matching block pattern wins and ends the search; as with hide patterns,
            // the order among several matches is unspecified.
            keys = patterns.keys();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                if (Pattern.matches(key, uNumber)) {
                    decision = (BlockDecision)patterns.get(key);
                    if (hiddenBlockType != null) {
                        decisions.add(hiddenBlockType);
                    }
                    decisions.add(decision);
                    return decisions;
                }
            }

            Hashtable types;
            if (callDirection == CallDirection.OUTGOING) {
                types = db.outgoingBlockedTypes;
            } else {
                types = db.blockedTypes;
            }
            // Every matching block type is added, each preceded by the HIDE_BLOCKED decision when
            // there is one, so that decision can appear several times.
            keys = types.keys();
            while (keys.hasMoreElements()) {
                SpecialGroup type = (SpecialGroup)keys.nextElement();
                decision = matchCallerType(context, type, uNumber, types);
                if (decision != null) {
                    if (hiddenBlockType != null) {
                        decisions.add(hiddenBlockType);
                    }
                    decisions.add(decision);
                }
            }
        }

        return decisions;
    }

    /**
     * Returns the table's decision for the type only when the number fits it. ANYNUMBER and
     * HIDE_EVERYONE always fit. UNKNOWN fits an empty number, "-1" and the listed exact or
     * contained markers. MYCONTACTS fits only numbers with no contact, HIDE_CONTACTS only numbers
     * with one. COMMUNITY depends on ServerApi. Any other type, such as SMART or HIDE_BLOCKED,
     * yields null.
     */
    private static BlockDecision matchCallerType(Context context, SpecialGroup type, String number, Hashtable types) {

        BlockDecision decision = null;

        if (type == SpecialGroup.ANYNUMBER || type == SpecialGroup.HIDE_EVERYONE) {
            decision = (BlockDecision)types.get(type);
        } else if (type == SpecialGroup.UNKNOWN) {
            if (TextUtils.isEmpty(number)
                || number.contentEquals("UNA")
                || number.contentEquals("U")
                || number.contentEquals("-1")
                || number.contains("UNKNOWN")
                || number.contains("DESCONOCIDO")
                || number.contains("DESCONHECIDO")
                || number.contains("RESTRICTED")
                || number.contains("UNAVAILABLE")
                || number.contentEquals("RES")
                || number.contains("PRIVATE")
                || number.contains("ANONYMOUS")
                || number.contains("ABSENT")
                || number.contentEquals("-2")
                || number.contentEquals("P")) {
                decision = (BlockDecision)types.get(type);
            }
        } else if (type == SpecialGroup.MYCONTACTS) {
            if (!ContactsHelper.hasContactForNumber(context, number)) {
                decision = (BlockDecision)types.get(type);
            }
        } else if (type == SpecialGroup.HIDE_CONTACTS) {
            if (ContactsHelper.hasContactForNumber(context, number)) {
                decision = (BlockDecision)types.get(type);
            }
        } else if (type == SpecialGroup.COMMUNITY) {
            // This server check runs on every lookup where a COMMUNITY type is present in the
            // table being read.
            if (ServerApi.isCommunityBlocked(context, number)) {
                decision = (BlockDecision)types.get(type);
            }
        }

        return decision;
    }

    // Turns a wildcard entry into a regular expression: '#' matches one character, '*' any sequence
    private static String quotePattern(String s) {
        // Example: "+1-800*" becomes "\Q+1800\E.*\Q\E", which Pattern.matches must match against the
        // full number, such as "+18005551234". Dashes are dropped; every other character is quoted,
        // so "(555)" or "." match only themselves.
        return Pattern.quote(s.replace("-", "")).replace("#", "\\E.\\Q").replace("*", "\\E.*\\Q");
    }

    /**
     * Clears the cached and stored copies before the rebuild thread starts. Until that thread
     * stores its result, any getInstance call finds nothing cached and builds its own copy
     * synchronously. The thread does not set the static instance, so the next getInstance reads
     * the stored copy instead.
     */
    public static void refresh(Context context) {
        instance = null;
        PrefsStore.putString(context, "CONFIG_STORE", "OptimizedConfig", null);
        Thread th = new Thread(new DatabaseLoadTask(context));
        th.setPriority(Thread.MAX_PRIORITY);
        th.start();
    }

    /**
     * Tries the static copy, then the serialized copy in preferences, then builds anew with
     * create. Only a non-null result is cached. A failure while reading preferences is reported
     * and handled as if nothing were stored.
     */
    private static BlockDatabase getInstance(Context context) {

        BlockDatabase db = null;

        if (instance != null) {
            return instance;
        }

        String serializedInstance = null;
        try {
            serializedInstance = PrefsStore.getString(context, "CONFIG_STORE", "OptimizedConfig");
        } catch (Throwable t) {
            CrashHandler.report(t);
        }
        if (!TextUtils.isEmpty(serializedInstance)) {
            db = (BlockDatabase)PrefsStore.deserialize(serializedInstance);
        }
        if (db == null) {
            db = create(context);
        }
        if (db != null) {
            instance = db;
        }

        return db;
    }

    /**
     * Builds and stores the serialized database but does not cache it; getInstance and
     * DatabaseLoadTask both call it.
     */
    static BlockDatabase create(Context context) {
        BlockDatabase db;
        db = new BlockDatabase(context);
        PrefsStore.putString(context, "CONFIG_STORE", "OptimizedConfig", PrefsStore.serialize(db));
        return db;
    }

    /**
     * Compares only the sizes of eleven tables. Contents, allowedTypes, the rule lists and the
     * codes play no part, so two databases with different numbers but equal table sizes compare
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        BlockDatabase database = ((BlockDatabase)obj);
        if (database == null) {return false;}
        return this.blockedNumbers.size() == database.blockedNumbers.size() && this.blockedPatterns.size() == database.blockedPatterns.size() && this.outgoingBlockedNumbers.size() == database.outgoingBlockedNumbers.size() && this.outgoingBlockedPatterns.size() == database.outgoingBlockedPatterns.size() && this.blockedTypes.size() == database.blockedTypes.size() && this.outgoingBlockedTypes.size() == database.outgoingBlockedTypes.size() && this.allowedNumbers.size() == database.allowedNumbers.size() && this.allowedPatterns.size() == database.allowedPatterns.size() && this.hiddenNumbers.size() == database.hiddenNumbers.size() && this.hiddenPatterns.size() == database.hiddenPatterns.size() && this.hiddenTypes.size() == database.hiddenTypes.size();
    }
}
