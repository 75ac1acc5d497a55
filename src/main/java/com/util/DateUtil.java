/*
 * Turns timestamps, given as int seconds since the epoch, into display strings and time checks for
 * games and activity. Each method widens to long before multiplying by 1000, so the milliseconds
 * can't overflow int. Methods that format through the application context read the static field
 * set by getSingletonObject, so that must run once first. Comparisons use the device clock, and
 * the output follows Android's DateUtils in the device locale.
 */
package com.util;

import android.text.format.DateUtils;

import com.evverel.Evverel;
import com.evverel.R;

public class DateUtil {
  private final String LOG_TAG = "DateUtil";
  private static DateUtil DateUtilObject = null;
  /**
   * Static so the static methods can use it; only the first getSingletonObject call sets it.
   */
  private static Evverel mApplication;
  
  /**
   * In returnRelativeDate, label i applies when the timestamp plus (i - 1) days falls today: i = 0
   * means the timestamp is tomorrow, i = 3 means two days ago.
   */
  private static String[] DayLabels = {
    "Tomorrow",
    "Today",
    "Yesterday",
    "2 Days Ago",
  };
  
  private DateUtil(Evverel application) {
    mApplication = application;
  }
  
  /**
   * Later calls ignore their argument and return the first instance.
   */
  public static synchronized DateUtil getSingletonObject(Evverel application) {
    if(DateUtilObject == null) {
      DateUtilObject = new DateUtil(application);
    }
    return DateUtilObject;
  }
  
  public Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }
  
  /**
   * Compares with the current instant, not the start of today, so a time an hour ago already
   * counts as before.
   */
  public static boolean beforeToday(int ts) {
    long timestamp = ((long)ts)*1000;
    long now = System.currentTimeMillis();
    return timestamp < now;
  }
  
  public static boolean afterToday(int ts) {
    long timestamp = ((long)ts)*1000;
    long now = System.currentTimeMillis();
    return timestamp > now;
  }
  
  /**
   * Keeps the first two slash-separated fields: a value formatted as a/b/c becomes a/b, and one
   * with no slash is returned whole.
   */
  public static String returnGameDate(int ts) {
    long time = ((long)ts)*1000;
    final String[] dateParts = DateUtils.formatDateTime(mApplication.getApplicationContext(), time, DateUtils.FORMAT_NUMERIC_DATE).split("/");
    return dateParts.length > 1 ? dateParts[0] + "/" + dateParts[1] : dateParts[0];
  }
  
  public static String returnFullGameDate(int ts) {
    long time = ((long)ts)*1000;
    String date = DateUtils.formatDateTime(mApplication.getApplicationContext(), time, DateUtils.FORMAT_NUMERIC_DATE);
    return date;
  }
  
  public static String returnGameTime(int ts) {
    long time = ((long)ts)*1000;
    String date = DateUtils.formatDateTime(mApplication.getApplicationContext(), time, DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_NO_NOON|DateUtils.FORMAT_NO_MIDNIGHT);
    return date;
  }
  
  public static String returnGameTimeDate(int ts) {
    String gameTime = "";
    long time = ((long)ts)*1000; 
    // Today shows time only; tomorrow gets the abbreviation prefix; any other day gets a shortened
    // date.
    if(!DateUtils.isToday(time)) {
      // If one day earlier than the time is today, the time is tomorrow.
      if(DateUtils.isToday(time-DateUtils.DAY_IN_MILLIS)) {
        gameTime += mApplication.getApplicationContext().getString(R.string.TomorrowAbbreviation) + " ";
      }
      else {
        String dateInString = DateUtils.formatDateTime(mApplication.getApplicationContext(), time, DateUtils.FORMAT_SHOW_DATE);
        String[] elements = dateInString.split(" ");
        // month first, as "March 5"; a day-first or unspaced date is shown as formatted
        if(elements.length > 1 && elements[0].length() >= 3 && Character.isLetter(elements[0].charAt(0))) {
          // Trims the month word to three letters plus a period, followed by the second field.
          gameTime += elements[0].substring(0, 3) + ". " + elements[1] + " ";
        }
        else {
          gameTime += dateInString + " ";
        }
      }
    }
    gameTime += returnGameTime(ts);
    return gameTime;
  }
  
  /**
   * Today and not in progress or final gives the formatted time; today and in progress or final
   * returns the passed gameTime unchanged; an earlier day gives "Final"; a later day gives the
   * date.
   */
  public static String returnGameTimeRough(int ts, String gameTime, String gameStatus) {
    long time = ((long)ts)*1000;
    if(DateUtils.isToday(time)) {
      //Don't show time if it's In-Progress or Final
      if(!gameStatus.equals("In-Progress") && !gameStatus.equals("Final")) { 
        gameTime = DateUtils.formatDateTime(mApplication.getApplicationContext(), time, DateUtils.FORMAT_SHOW_TIME);
      }
    }
    else  if(beforeToday(ts)) {
      gameTime = "Final";
    }
    else {
      gameTime = DateUtils.formatDateTime(mApplication.getApplicationContext(), time, DateUtils.FORMAT_SHOW_DATE);
    }
    return gameTime;
  }
  
  public static String returnRelativeDate(int ts) {
    String date = "";
    long timestamp = ((long)ts)*1000;
    // Starts two days back so the first pass of the loop tests the day before the timestamp.
    long timestamp_passed = timestamp - (2*DateUtils.DAY_IN_MILLIS);
    for(int i=0; i<4; ++i) {
      timestamp_passed += DateUtils.DAY_IN_MILLIS;
      if(DateUtils.isToday(timestamp_passed)) {
        date = DayLabels[i];
        return date;
      }
    }
    date = DateUtils.formatDateTime(mApplication.getApplicationContext(), timestamp, DateUtils.FORMAT_SHOW_WEEKDAY);
    long now = System.currentTimeMillis();
    // Within seven days either way, the weekday gets "Last" or "Next"; further off, the full date
    // is shown instead.
    if(timestamp+(7*DateUtils.DAY_IN_MILLIS) >= now && timestamp-(7*DateUtils.DAY_IN_MILLIS) <= now) {
      if(timestamp < now) {
        date = "Last " + date;
      } else {
        date = "Next " + date;
      }
    }
    else {
      date = DateUtils.formatDateTime(mApplication.getApplicationContext(), timestamp, DateUtils.FORMAT_SHOW_DATE);
    }
    return date;
  }
  
  public static String returnRelativeTime(int ts) {
    long timestamp = ((long)ts)*1000;
    long now = System.currentTimeMillis();
    String date = (String)DateUtils.getRelativeTimeSpanString(timestamp ,now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
    return date;
  }
  
  public static boolean withinAMinute(int ts) {
    // A negative difference means a future time, which also counts, so returnRelativeTimeShort
    // shows "0m" for it.
    long diffNotAbsolute = System.currentTimeMillis() - ((long)ts)*1000;
    return ((diffNotAbsolute < 0) || (Math.abs(diffNotAbsolute) < DateUtils.MINUTE_IN_MILLIS));
  }
  
  public static String returnRelativeTimeShort(int ts){
    String date;
    if(withinAMinute(ts)){
      //Just show "0m"
      date = "0m";
    }
    else {
      date = returnRelativeTime(ts);
      if(date.equalsIgnoreCase("yesterday")) { date = "1 day ago";}
      else if(date.charAt(0)>='A' && date.charAt(0)<='Z' && date.indexOf(' ') >= 3) {
        String[] date_parts = date.split(" ");
        String part2 = date_parts[1];
        //Get rid of the trailing comma
        if(part2.endsWith(",")) {
          part2 = part2.substring(0, part2.length()-1);
        }
        date = date_parts[0].substring(0, 3) + ". " + part2;
        return date;
      }
      String[] date_parts = date.split(" ");
      // One-word strings and ones not starting with a digit are returned as they are.
      if(date_parts.length < 2 || !Character.isDigit(date.charAt(0))) { return date; }
      String part2 = date_parts[1];

      // Keeps the number and the unit's first letter: "5 min. ago" becomes "5m" and "3 hours ago"
      // becomes "3h"; other units keep their word, as "2 wks.".
      if(part2.startsWith("min") || part2.startsWith("hour") || part2.startsWith("day") || part2.equalsIgnoreCase("second")) {
        date = date_parts[0] + part2.charAt(0);
      }
      else {
        date = date_parts[0] + " " + part2;
      }
    }
    return date;
  }
  
  /**
   * Returns "" for a past time; otherwise it peels off days, hours, minutes and seconds in turn,
   * skipping any unit the remainder doesn't exceed: 90,061,000 ms left gives "1d 1h 1m 1s". The
   * strict comparison means exactly one day left shows as "24h".
   */
  public static String returnTimeLeft(int ts) {
    String returnString = "";
    long timeset = ((long)ts)*1000;
    long now = System.currentTimeMillis();
    
    if(timeset < now) {
      return returnString;
    }
    
    long diff = timeset - now;

    long timeStep = DateUtils.DAY_IN_MILLIS;
    if(diff > timeStep) {
      int count = (int)(diff/timeStep);
      diff -= count*timeStep;
      returnString += count + "d ";
    }

    timeStep = DateUtils.HOUR_IN_MILLIS;
    if(diff > timeStep) {
      int count = (int)(diff/timeStep);
      diff -= count*timeStep;
      returnString += count + "h ";
    }

    timeStep = DateUtils.MINUTE_IN_MILLIS;
    if(diff > timeStep) {
      int count = (int)(diff/timeStep);
      diff -= count*timeStep;
      returnString += count + "m ";
    }

    timeStep = DateUtils.SECOND_IN_MILLIS;
    if(diff > timeStep) {
      int count = (int)(diff/timeStep);
      diff -= count*timeStep;
      returnString += count + "s";
    }

    return returnString;
  }
}
