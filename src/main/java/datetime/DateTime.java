package datetime;

import java.util.Calendar;

/**
 * A point in time to the minute, as picked in a time picker.
 */
public class DateTime {

	private final Calendar calendar = Calendar.getInstance();

	/** month runs from 1 to 12. */
	public DateTime(int year, int month, int dayOfMonth, int hourOfDay, int minute) {
		calendar.clear();
		calendar.set(year, month - 1, dayOfMonth, hourOfDay, minute, 0);
	}

	public long getTimeInMillis() {
		return calendar.getTimeInMillis();
	}
}
