package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's contacts provider, which Robolectric lacks: raw contacts and their data
 * rows (a name, a phone) kept in memory, and the phone-number query over them.
 */
public class ContactsStandIn extends ContentProvider {

	/** Each data row: its raw contact id, mimetype and value. */
	public final List<ContentValues> rows = new ArrayList<>();
	private long rawContacts;

	public static ContactsStandIn install() {
		return Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/** The phones' numbers and their contacts' names. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Projection, selection and sort order are ignored here, while Android's contacts provider
		// honours them.
		MatrixCursor cursor = new MatrixCursor(new String[] {Phone.NUMBER, Phone.DISPLAY_NAME});
		if (!uri.equals(Phone.CONTENT_URI)) return cursor;
		for (ContentValues phone : rows) {
			if (Phone.CONTENT_ITEM_TYPE.equals(phone.getAsString(ContactsContract.Data.MIMETYPE)))
				cursor.addRow(new Object[] {phone.getAsString(Phone.NUMBER), name(phone.getAsLong(Phone.RAW_CONTACT_ID))});
		}
		return cursor;
	}

	public String name(Long rawContactId) {
		for (ContentValues row : rows)
			if (StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString(ContactsContract.Data.MIMETYPE))
					&& rawContactId.equals(row.getAsLong(StructuredName.RAW_CONTACT_ID)))
				return row.getAsString(StructuredName.DISPLAY_NAME);
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) return ContentUris.withAppendedId(uri, ++rawContacts);
		if (!uri.equals(ContactsContract.Data.CONTENT_URI)) return null;
		rows.add(values);
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
