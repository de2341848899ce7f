/*
 * Turns millisecond values into text: niceDuration breaks a duration into days, hours, minutes and
 * seconds, while formatMillis and now render an instant as date and time.
 */
package com.lorveno.heimdall.core.utils;

public abstract class DateUtil {
    private DateUtil()
    {
    }

    public static String niceDuration(long milliseconds) {
        long secondsInMilli = 1000L;
        long minutesInMilli = secondsInMilli * 60L;
        long hoursInMilli = minutesInMilli * 60L;
        long daysInMilli = hoursInMilli * 24L;

        // Divide by the largest unit, then keep the remainder: 90061000 ms gives 1 day, 1 hour, 1
        // minute, 1 second.
        long elapsedDays = milliseconds / daysInMilli;
        milliseconds = milliseconds % daysInMilli;

        long elapsedHours = milliseconds / hoursInMilli;
        milliseconds = milliseconds % hoursInMilli;

        long elapsedMinutes = milliseconds / minutesInMilli;
        milliseconds = milliseconds % minutesInMilli;

        long elapsedSeconds = milliseconds / secondsInMilli;

        if(elapsedDays > 0){
            return String.format("%d days, %d hours, %d minutes, %d seconds", elapsedDays, elapsedHours, elapsedMinutes, elapsedSeconds);
        }

        if(elapsedHours > 0){
            return String.format(" %d hours, %d minutes, %d seconds", elapsedHours, elapsedMinutes, elapsedSeconds);
        }

        if(elapsedMinutes > 0){
            return String.format(" %d minutes, %d seconds", elapsedMinutes, elapsedSeconds);
        }

        if(elapsedSeconds > 0){
            return String.format(" %d seconds", elapsedSeconds);
        }

        // Inputs 0 to 999 reach here unchanged, so 0 yields "0 millis."
        return milliseconds + " millis.";
    }

    public static String now() {
        return formatMillis(System.currentTimeMillis());
    }

    public static String formatMillis(long millis){
        // %<tT reuses the same argument, printing date then time in the default time zone.
        return String.format("%tF %<tT", millis);
    }
}
