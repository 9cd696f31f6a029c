package com.daltavex.sns.util;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.daltavex.sns.QYESApplication;

import java.util.List;
import java.util.Map;

/**
 * 通讯录。
 */
public class ContactUtils {

	/**
	 * Reads the phone numbers of the address book into numbers, and number to contact name into
	 * contacts. With trim the numbers lose spaces, dashes and a leading +86, e.g.
	 * "+86 138-1234-5678" gives "13812345678".
	 */
	public static void getContactPhoneNums(List<String> numbers, Map<String, String> contacts, boolean trim) {
		Cursor cursor = null;
		try {
			cursor = QYESApplication.getInstance().getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER,
							ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME }, null, null, null);
			if (cursor == null) {
				return;
			}
			while (cursor.moveToNext()) {
				String number = cursor.getString(0);
				String name = cursor.getString(1);
				if (number == null) {
					continue;
				}
				if (trim) {
					number = number.replace(" ", "").replace("-", "");
					if (number.startsWith("+86")) {
						number = number.substring(3);
					}
				}
				if (!contacts.containsKey(number)) {
					numbers.add(number);
				}
				contacts.put(number, name);
			}
		} catch (SecurityException e) {
			// no permission to read contacts: nothing is read
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
