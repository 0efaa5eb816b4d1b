/*
 * Checks how BlockDatabase.findDecisions turns the hide, allow, block and silence sections of a
 * config into an ordered list of decisions for a number and call direction, and how a TimeRule
 * matches days and hours. Each test installs its config through PhoneTestSupport.useConfig, which
 * marks it as just synced and drops the built rules so they are rebuilt from that config.
 * assertDecisions compares every action in order, but the reason and detail of the last decision
 * only. Contacts come from the PhoneProvider stub; times are android.text.format.Time values in
 * January 2015.
 */
package talberia.cBlocker.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.format.Time;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PhoneProvider;
import talberia.cBlocker.PhoneTestSupport;

@RunWith(RobolectricTestRunner.class)
public class BlockDatabaseTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the raw ArrayList of BlockDecision that findDecisions gives.
     */
    private ArrayList find(String number, CallDirection direction) {
        return BlockDatabase.findDecisions(context, number, direction);
    }

    /** Asserts the decisions' actions, and for the last one its reason and tag. */
    private void assertDecisions(ArrayList decisions, String reason, String detail, BlockAction... actions) {
        assertEquals(actions.length, decisions.size());
        for (int i = 0; i < actions.length; i++) {
            assertEquals(actions[i].value, ((BlockDecision) decisions.get(i)).getAction());
        }
        // An empty list has no last decision, so reason and detail go unchecked; callers pass null
        // for both.
        if (actions.length == 0) {return;}
        BlockDecision last = (BlockDecision) decisions.get(actions.length - 1);
        assertEquals(reason, last.getReason(context));
        assertEquals(detail, last.getDetail());
    }

    @Test
    public void numbersPatternsAndDirections() throws Exception {
        // The patterns mix plain digits with dashes, a "+" prefix, "*" and "#" wildcards, and a
        // bracketed area code.
        PhoneTestSupport.useConfig(context, new JSONObject("{block:{entries:["
            + "{pattern:'555-1234',tag:'Pest'},"
            + "{pattern:'+1-800*',action:2,direction:3},"
            + "{pattern:'0#0',action:3},"
            + "{pattern:'5550000',action:4,direction:2},"
            + "{pattern:'(202) 555*',action:2}]}}"));

        // An entry without action hangs up; incoming entries do not touch outgoing calls
        assertDecisions(find("5551234", CallDirection.INCOMING), "Blocked number", "Pest", BlockAction.HUNG_UP);
        // The entry has no direction, and an outgoing call gets no decision from it at all.
        assertDecisions(find("5551234", CallDirection.OUTGOING), null, null);
        assertDecisions(find("+18005550199", CallDirection.INCOMING), "Blocked number pattern", "", BlockAction.SEND_TO_VOICEMAIL);
        assertDecisions(find("+18005550199", CallDirection.OUTGOING), "Blocked number pattern", "", BlockAction.SEND_TO_VOICEMAIL);
        assertDecisions(find("090", CallDirection.INCOMING), "Blocked number pattern", "", BlockAction.SILENCE);
        // "#" stands for exactly one character: 090 matches 0#0, 0990 does not.
        assertDecisions(find("0990", CallDirection.INCOMING), null, null);
        // This entry is for outgoing calls only, so the incoming call gets nothing.
        assertDecisions(find("5550000", CallDirection.INCOMING), null, null);
        assertDecisions(find("5550000", CallDirection.OUTGOING), "Blocked number", "", BlockAction.BLOCK_OUTGOING);
        // Brackets and dots in a pattern stand for themselves
        assertDecisions(find("(202) 5550199", CallDirection.INCOMING), "Blocked number pattern", "", BlockAction.SEND_TO_VOICEMAIL);
        // Without the brackets the number no longer matches "(202) 555*".
        assertDecisions(find("202 5550199", CallDirection.INCOMING), null, null);
        // The rules are kept serialized for the next start
        assertNotNull(PrefsStore.getString(context, "CONFIG_STORE", "OptimizedConfig"));
    }

    @Test
    public void hideBeforeAllowBeforeBlockAndDisabledSections() throws Exception {
        // The %s slot in block lets the second config add enabled:false without repeating the
        // rest.
        String config = "{groups:[],hide:{entries:[{pattern:'5552222'},{pattern:'5553333'},{pattern:'5555555',direction:2}]},"
            + "allow:{entries:[{pattern:'5552222'},{pattern:'5554444'},{pattern:'5556666',direction:3}],groups:[{id:'P-UNKNOWN',direction:2}]},"
            + "block:{%s entries:[{pattern:'5552222'},{pattern:'5553333'},{pattern:'5554444'}]}}";
        PhoneTestSupport.useConfig(context, new JSONObject(String.format(config, "")));

        // 5552222 is in all three sections: the hide decision comes first, allow beats block, and
        // no hang-up follows.
        assertDecisions(find("5552222", CallDirection.INCOMING), "Allowed number", "", BlockAction.HIDE_FROM_CALL_LOG, BlockAction.NEVER_BLOCK);
        // Hidden and blocked but not allowed: hide, then hang up, with the block's reason last.
        assertDecisions(find("5553333", CallDirection.INCOMING), "Blocked number", "", BlockAction.HIDE_FROM_CALL_LOG, BlockAction.HUNG_UP);
        assertDecisions(find("5554444", CallDirection.INCOMING), "Allowed number", "", BlockAction.NEVER_BLOCK);
        // With a null direction the hide decision still comes first.
        assertEquals("Hidden number", ((BlockDecision) find("5553333", null).get(0)).getReason(context));
        // Allow and hide entries of either direction apply to both
        assertDecisions(find("5555555", CallDirection.OUTGOING), "Hidden number", "", BlockAction.HIDE_FROM_CALL_LOG);
        assertDecisions(find("5556666", CallDirection.OUTGOING), "Allowed number", "", BlockAction.NEVER_BLOCK);
        // A null number falls in the P-UNKNOWN allow group, whose reason is empty and whose detail
        // is the group's display name.
        assertDecisions(find(null, CallDirection.INCOMING), "", SpecialGroup.UNKNOWN.getDisplayName(context), BlockAction.NEVER_BLOCK);

        PhoneTestSupport.useConfig(context, new JSONObject(String.format(config, "enabled:false,")));
        // With block disabled, only the hide decision is left for 5553333.
        assertDecisions(find("5553333", CallDirection.INCOMING), "Hidden number", "", BlockAction.HIDE_FROM_CALL_LOG);
    }

    @Test
    public void contactsGroupsAndCallerTypes() throws Exception {
        // Registers the stub contacts provider so contact ids 7, 8 and 9 resolve to these numbers.
        PhoneProvider.register();
        PhoneProvider.addContact(context, "7", "Ann", "555-7777");
        PhoneProvider.addContact(context, "8", "Bob", "555-8888");
        PhoneProvider.addContact(context, "9", "Cy", "555-9999");
        // The block section names the group as " g1 " with spaces and still matches g1, as the
        // 5556666 result shows.
        PhoneTestSupport.useConfig(context, new JSONObject("{groups:[{id:'g1',tag:'Work',entries:[{pattern:'5556666'}],contacts:[{id:'8',name:'Bob'}]}],"
            + "block:{contacts:[{id:'7',name:'Ann',action:2}],groups:[{id:' g1 ',action:3},{id:'P-UNKNOWN',action:2}]},"
            + "hide:{groups:[{id:'H-CONTACTS'}]}}"));

        // Ann is a contact, so H-CONTACTS hides her first, then her own block entry applies.
        assertDecisions(find("5557777", CallDirection.INCOMING), "Blocked contact", "Ann", BlockAction.HIDE_FROM_CALL_LOG, BlockAction.SEND_TO_VOICEMAIL);
        // 5556666 isn't a contact, so there is no hide decision, and the group's tag Work is the
        // detail.
        assertDecisions(find("5556666", CallDirection.INCOMING), "Number in a blocked group", "Work", BlockAction.SILENCE);
        // For a contact in a group, the detail joins the name with the group tag in brackets.
        assertDecisions(find("5558888", CallDirection.INCOMING), "Contact in a blocked group", "Bob (Work)", BlockAction.HIDE_FROM_CALL_LOG, BlockAction.SILENCE);
        // A contact with no rule of its own is only hidden, through H-CONTACTS.
        assertDecisions(find("5559999", CallDirection.INCOMING), "", SpecialGroup.HIDE_CONTACTS.getDisplayName(context), BlockAction.HIDE_FROM_CALL_LOG);
        // An unknown caller is not a contact, so only the P-UNKNOWN block group applies.
        assertDecisions(find(null, CallDirection.INCOMING), "", SpecialGroup.UNKNOWN.getDisplayName(context), BlockAction.SEND_TO_VOICEMAIL);
        // A number in no section and no contact gets no decision.
        assertDecisions(find("5551111", CallDirection.INCOMING), null, null);
    }

    @Test
    public void silenceRuleOnItsDaysAndHours() throws Exception {
        // Today as getActiveSilence sees it (Robolectric's clock); the rules run all day
        Time now = new Time();
        now.setToNow();
        String[] days = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        String config = "{silence:{%s entries:[{startTime:%d,endTime:%d,%s:true,number:'off'},{startTime:%d,endTime:%d,%s:true,number:'on'}]}}";
        long start = at(1, 0, 0, 0);
        long end = at(1, 23, 59, 59);
        // Rule "off" runs on tomorrow's weekday and "on" on today's: weekDay counts from 0 for
        // Sunday, as days[] does, so on a Wednesday (3) they get "thu" and "wed". Start and end
        // span a whole day, so only the weekday decides.
        String json = String.format(config, "", start, end, days[(now.weekDay + 1) % 7], start, end, days[now.weekDay]);
        PhoneTestSupport.useConfig(context, new JSONObject(json));
        // getActiveSilence returns the matching rule, and its number field shows which one it was.
        assertEquals("on", BlockDatabase.getActiveSilence(context).number);

        PhoneTestSupport.useConfig(context, new JSONObject(json.replace("{silence:{", "{silence:{enabled:false,")));
        // Once the section is disabled, even the rule for today is not active.
        assertNull(BlockDatabase.getActiveSilence(context));

        // Monday 5 January 2015; the rule runs 9:00 to 17:00 on Mondays
        TimeRule rule = new TimeRule();
        rule.startTime = at(1, 9, 0, 0);
        rule.endTime = at(1, 17, 0, 0);
        rule.monday = true;
        assertTrue(rule.isActiveAt(time(5, 9, 0, 0)));
        // Both ends are inclusive: 9:00:00 and 17:00:00 match.
        assertTrue(rule.isActiveAt(time(5, 17, 0, 0)));
        assertFalse(rule.isActiveAt(time(5, 8, 59, 59)));
        // One second outside either end does not match.
        assertFalse(rule.isActiveAt(time(5, 17, 0, 1)));
        assertFalse(rule.isActiveAt(time(6, 12, 0, 0)));
        // 6 and 4 January are a Tuesday and a Sunday, so the monday flag alone excludes them.
        assertFalse(rule.isActiveAt(time(4, 12, 0, 0)));
        rule.sunday = true;
        // Setting sunday brings Sunday noon, inside the hours, into the rule.
        assertTrue(rule.isActiveAt(time(4, 12, 0, 0)));
    }

    private static Time time(int day, int hour, int minute, int second) {
        Time t = new Time();
        // Months count from 0, so month 0 is January.
        t.set(second, minute, hour, day, 0, 2015);
        // normalize(true) ignores the daylight-saving flag and fills in derived fields such as
        // weekDay.
        t.normalize(true);
        return t;
    }

    private static long at(int day, int hour, int minute, int second) {
        // Converts that local time to epoch milliseconds, the form TimeRule's start and end fields
        // take.
        return time(day, hour, minute, second).toMillis(true);
    }
}
