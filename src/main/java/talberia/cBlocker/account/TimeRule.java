package talberia.cBlocker.account;

import android.text.format.Time;

import java.io.Serializable;

/**
 * A weekly rule of the forward and silence sections. startTime and endTime are epoch ms, of which
 * only the local time of day counts.
 */
public class TimeRule implements Serializable {

    public long startTime;
    public long endTime;
    public boolean monday;
    public boolean tuesday;
    public boolean wednesday;
    public boolean thursday;
    public boolean friday;
    public boolean saturday;
    public boolean sunday;
    public String number;

    /**
     * True when the flag of that day is set and its time of day lies between the start's and the
     * end's, both included.
     */
    public boolean isActiveAt(Time time) {
        // Time.weekDay counts from Sunday = 0
        boolean[] days = {sunday, monday, tuesday, wednesday, thursday, friday, saturday};
        if (!days[time.weekDay]) {return false;}

        int now = secondOfDay(time);
        return secondOfDay(this.startTime) <= now && now <= secondOfDay(this.endTime);
    }

    private static int secondOfDay(long millis) {
        Time t = new Time();
        t.set(millis);
        return secondOfDay(t);
    }

    private static int secondOfDay(Time t) {
        return t.hour * 3600 + t.minute * 60 + t.second;
    }
}
