/*
 * Lets a Cordova page pick one device contact and returns that contact's details as a JSON object.
 * A call to execute opens the system contact picker and keeps the JavaScript callback open. The
 * callback is held in a field until Android delivers the picker's answer to onActivityResult. That
 * method reads the chosen contact's row, then its first email, first postal address and structured
 * name from the contacts provider. It then answers the kept callback once with success or with an
 * error.
 */
package org.apache.cordova.plugin;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactView extends CordovaPlugin {

	/**
	 * Request code passed to startActivityForResult; onActivityResult only acts on answers
	 * carrying this value.
	 */
	private static final int PICK_CONTACT = 1;

	/**
	 * Callback of the most recent execute call, set there and answered in onActivityResult; a
	 * second call before the picker returns replaces it, so only the newest caller is answered.
	 */
	private CallbackContext callbackctx;

	/**
	 * The action and arguments are not read: every call opens the picker.
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		this.callbackctx = callbackContext;

		startContactActivity();

		// NO_RESULT with keepCallback set leaves the JavaScript callback open, so the success or
		// error sent later from onActivityResult still reaches it.
		PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT); 
		pluginResult.setKeepCallback(true); 
		callbackContext.sendPluginResult(pluginResult);
		return true;
	}

	public void startContactActivity() {
		// ACTION_PICK with the contacts content type asks the system for one contact; its content
		// URI comes back in the result Intent's data.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		this.cordova.startActivityForResult(this, intent,
				PICK_CONTACT);

	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		String firstname = null;
		String lastname = null;
		String street = null;
		String city = null;
		String postcode = null;
		String country = null;
		String number = null;
		String email = null;

		// Results for any other request code fall to the default branch and are ignored.
		switch (reqCode) {
		case (PICK_CONTACT):
			if (resultCode == Activity.RESULT_OK) {
				Uri contactData = data.getData();
				Cursor c = this.cordova.getActivity().getContentResolver()
						.query(contactData, null, null, null, null);

				// The picked URI names one contact, so only its first row is read; an empty cursor
				// is answered with "No Result".
				if (c.moveToFirst()) {

					// Get the ID
					String ContactID = c.getString(c
							.getColumnIndex(ContactsContract.Contacts._ID));

					// Email rows are matched by contact id through a bound "?" argument; when a
					// contact has several, only the first row returned is used.
					Cursor emailCur = this.cordova
							.getActivity()
							.getContentResolver()
							.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Email.CONTACT_ID
											+ "=?",
									new String[] { ContactID }, null);

					if (emailCur.moveToNext()) {
						email = emailCur
								.getString(emailCur
										.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					}

					emailCur.close();

					// Only the first postal address row is read; street, postcode, city and
					// country all come from that same row.
					Cursor postalCur = this.cordova
							.getActivity()
							.getContentResolver()
							.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID
											+ "=?",
									new String[] { ContactID }, null);

					if (postalCur.moveToNext()) {
						street = postalCur
								.getString(postalCur
										.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
						postcode = postalCur
								.getString(postalCur
										.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
						city = postalCur
								.getString(postalCur
										.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
						country = postalCur
								.getString(postalCur
										.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
					}

					postalCur.close();

					// The generic Data table holds every kind of detail row, so the MIMETYPE
					// condition keeps only structured-name rows, which carry the given and family
					// names.
					Cursor nameCur = this.cordova
							.getActivity()
							.getContentResolver()
							.query(ContactsContract.Data.CONTENT_URI,
									null,
									ContactsContract.Data.CONTACT_ID
											+ "=?"
											+ " AND "
											+ ContactsContract.Data.MIMETYPE
											+ " = '"
											+ ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
											+ "'",
									new String[] { ContactID }, null);

					if (nameCur.moveToNext()) {
						firstname = nameCur
								.getString(nameCur
										.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
						lastname = nameCur
								.getString(nameCur
										.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
					}

					nameCur.close();
					// Get the display name
					String name = c
							.getString(c
									.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

					// In org.json, put with a null value removes the key, so any field found empty
					// is absent from the returned object instead of holding null.
					JSONObject contactObject = new JSONObject();

					try {
						contactObject.put("name", name);
						contactObject.put("firstname", firstname);
						contactObject.put("lastname", lastname);
						contactObject.put("street", street);
						contactObject.put("postcode", postcode);
						contactObject.put("city", city);
						contactObject.put("country", country);
						contactObject.put("phone", number);
						contactObject.put("email", email);
					} catch (JSONException e) {
						e.printStackTrace();
						this.callbackctx.error("JSONException: "
								+ e.getLocalizedMessage());
					}

					c.close();

					this.callbackctx.success(contactObject);
				} else {
					c.close();
					this.callbackctx.error("No Result");
				}
			} else {
				// A cancelled picker is answered too, so the kept callback does not wait forever.
				this.callbackctx.error("No Result");
			}
			break;
		default:
			break;
		}
	}
}
