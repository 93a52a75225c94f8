/*
 * Robolectric test of ContactView's "pick" action: a query-only contacts provider answers for
 * contact 42, and Host drives the plugin through execute, the started picker intent and the
 * activity result. The provider matches the contact row by the id in the URI path, and the email,
 * postal and name rows by "42" as the first selection argument. Any other query gets an empty
 * cursor.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testing.Host;
import testing.QueryOnlyProvider;

/**
 * The contact picker's result is answered with the contact's name, address and email.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactViewTest {

	/**
	 * The contacts provider of the test: contact 42 with a name, two addresses and an email.
	 */
	public static class Contacts extends QueryOnlyProvider {
		/**
		 * Dispatch is by URI alone for the contact row and by URI plus selection argument for the
		 * detail tables, so the plugin's exact selection strings matter only for the name lookup.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			if (uri.equals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "42"))) {
				return cursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
						"42", "Erika Mustermann");
			}
			// The null check on args lets queries without selection arguments fall through to the
			// empty cursor.
			boolean contact42 = args != null && "42".equals(args[0]);
			if (uri.equals(Email.CONTENT_URI) && contact42) {
				return cursor(new String[] { Email.DATA }, "erika@example.org");
			}
			if (uri.equals(StructuredPostal.CONTENT_URI) && contact42) {
				// Two address rows are returned, and the assertions expect the first row
				// (Heidestr. 17, Köln) in the answer.
				MatrixCursor c = cursor(new String[] { StructuredPostal.STREET, StructuredPostal.POSTCODE,
						StructuredPostal.CITY, StructuredPostal.COUNTRY }, "Heidestr. 17", "51147", "Köln", "Deutschland");
				c.addRow(new Object[] { "Zweitweg 2", "10115", "Berlin", "Deutschland" });
				return c;
			}
			// The Data table is matched only when the selection names the structured-name item
			// type.
			if (uri.equals(ContactsContract.Data.CONTENT_URI) && contact42
					&& selection.contains(StructuredName.CONTENT_ITEM_TYPE)) {
				return cursor(new String[] { StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME }, "Erika",
						"Mustermann");
			}
			// Unmatched queries, such as a phone lookup, get a cursor with no rows, which is why
			// no "phone" key is expected.
			return new MatrixCursor(new String[] { "_id" });
		}

		/**
		 * Row values must be in the same order as columns, since MatrixCursor maps them by
		 * position.
		 */
		private static MatrixCursor cursor(String[] columns, Object... row) {
			MatrixCursor c = new MatrixCursor(columns);
			c.addRow(row);
			return c;
		}
	}

	@Test
	public void answersThePickedContactsNameAddressAndEmail() throws Exception {
		// Registering under ContactsContract.AUTHORITY routes every contacts URI the plugin
		// queries to the Contacts class above.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Host host = new Host(new ContactView());

		PluginResult first = host.execute("pick", "[]");
		// NO_RESULT shows the callback is kept open until the picker returns, when the real answer
		// is sent.
		assertEquals(PluginResult.Status.NO_RESULT, first.getStatus());
		Intent picker = host.started();
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_TYPE, picker.getType());

		// The returned data URI is .../contacts/42, which hits the first branch of the provider's
		// query.
		PluginResult result = host.answer(picker, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "42")));

		assertEquals(PluginResult.Status.OK, result.getStatus());
		JSONObject contact = new JSONObject(result.getMessage());
		assertEquals("Erika Mustermann", contact.getString("name"));
		assertEquals("Erika", contact.getString("firstname"));
		assertEquals("Mustermann", contact.getString("lastname"));
		assertEquals("Heidestr. 17", contact.getString("street"));
		assertEquals("51147", contact.getString("postcode"));
		assertEquals("Köln", contact.getString("city"));
		assertEquals("Deutschland", contact.getString("country"));
		assertEquals("erika@example.org", contact.getString("email"));
		assertFalse(contact.has("phone"));

		host.execute("pick", "[]");
		// Cancelling with no data intent is expected to give an ERROR result with the text "No
		// Result".
		PluginResult cancelled = host.answer(host.started(), Activity.RESULT_CANCELED, null);
		assertEquals(PluginResult.Status.ERROR, cancelled.getStatus());
		assertEquals("No Result", cancelled.getMessage());
	}
}
