package com.daltavex.sns.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.daltavex.sns.R;
import com.daltavex.sns.db.NewsService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 时间工具：texts for times in lists and date headers, and the reminders (alarms) of a message.
 */
public class TimeUtils {

	private static final String TAG = "TimeUtils";

	/** Pattern of an alarm's "time", as CreateAlarmActivity writes it. */
	private static final String ALARM_TIME_PATTERN = "yyyy-MM-dd HH:mm";
	/** The broadcast that SnsReceiver turns into a notification of the news row "newsid". */
	private static final String ALARM_ACTION = "android.alarm.demo.action";

	/**
	 * How long ago time (milliseconds) was: just now, minutes ago, the time of day for today,
	 * "yesterday HH:mm", "MM-dd" in this year and "yyyy-MM-dd" before.
	 */
	public static String elapse2Str(long time, Context context) {
		long now = System.currentTimeMillis();
		long diff = now - time;
		if (diff >= 0 && diff < 60 * 1000L) {
			return context.getResources().getString(R.string.just_now);
		}
		if (diff >= 0 && diff < 60 * 60 * 1000L) {
			return context.getResources().getString(R.string.minutes_ago, (int) (diff / (60 * 1000L)));
		}
		int days = daysBefore(time);
		if (days == 0) {
			return new SimpleDateFormat("HH:mm").format(new Date(time));
		} else if (days == 1) {
			return context.getResources().getString(R.string.yesterday) + " "
					+ new SimpleDateFormat("HH:mm").format(new Date(time));
		}
		if (sameYear(time)) {
			return new SimpleDateFormat("MM-dd").format(new Date(time));
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
	}

	/** Date header of a day: today, yesterday, otherwise "yyyy-MM-dd". */
	public static String long2DateStr(long time, Context context) {
		return long2DateStr(time, context, "yyyy-MM-dd");
	}

	/** Date header of a day: today, yesterday, otherwise the day in pattern. */
	public static String long2DateStr(long time, Context context, String pattern) {
		int days = daysBefore(time);
		if (days == 0) {
			return context.getResources().getString(R.string.today);
		} else if (days == 1) {
			return context.getResources().getString(R.string.yesterday);
		}
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	/** Calendar days from the day of time to today (0 for today, 1 for yesterday, negative for later days). */
	private static int daysBefore(long time) {
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(time);
		clearTime(day);
		Calendar today = Calendar.getInstance();
		clearTime(today);
		return (int) Math.round((today.getTimeInMillis() - day.getTimeInMillis()) / (24 * 60 * 60 * 1000.0));
	}

	private static void clearTime(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	private static boolean sameYear(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
	}

	/**
	 * Schedules the alarms of a message: alarmJson is an array of {time "yyyy-MM-dd HH:mm",
	 * content, uuid}. Each alarm still ahead fires the "android.alarm.demo.action" broadcast with
	 * the id of the local news row of rootMsgIdentity; setting the alarms again replaces them
	 * (one per uuid, or per time when there is none). Nothing is set while the message has no
	 * news row here.
	 */
	public static void setAlarms(String alarmJson, String rootMsgIdentity, String username, Context context) {
		if (alarmJson == null || rootMsgIdentity == null) {
			return;
		}
		Map<String, String> news = new NewsService(context).getNewsByRootMsgIdentity(rootMsgIdentity);
		if (news == null || news.get("id") == null) {
			return;
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		SimpleDateFormat format = new SimpleDateFormat(ALARM_TIME_PATTERN);
		try {
			JSONArray alarms = new JSONArray(alarmJson);
			for (int i = 0; i < alarms.length(); i++) {
				JSONObject alarm = alarms.getJSONObject(i);
				String time = alarm.optString("time");
				long when;
				try {
					when = format.parse(time).getTime();
				} catch (ParseException e) {
					Log.e(TAG, "alarm time " + time);
					continue;
				}
				if (when <= System.currentTimeMillis()) {
					continue;
				}
				Intent intent = new Intent(ALARM_ACTION);
				intent.setPackage(context.getPackageName());
				intent.putExtra("newsid", news.get("id"));
				intent.putExtra("rootid", rootMsgIdentity);
				intent.putExtra("content", alarm.optString("content"));
				intent.putExtra("username", username);
				String key = alarm.has("uuid") ? alarm.optString("uuid") : rootMsgIdentity + time;
				PendingIntent sender = PendingIntent.getBroadcast(context, key.hashCode(), intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				am.set(AlarmManager.RTC_WAKEUP, when, sender);
			}
		} catch (JSONException e) {
			Log.e(TAG, "alarms " + alarmJson, e);
		}
	}
}
