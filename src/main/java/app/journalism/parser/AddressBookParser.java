/*
 * Parses an address-book reply and mirrors its contacts into the AddressBookProvider content
 * provider. parseObject reads the entries under rmail.contact and builds Contact objects with
 * capitalized names and a prcId derived from the email. It then passes the list to saveContacts.
 * saveContacts compares the incoming emails with those already stored, queues inserts for new ones
 * and updates for known ones, and applies them all in one batch. The boolean updateAddressBook in
 * the jitsiPref preferences is set after every save; once it is true, later saves stop updating
 * existing rows but still insert new ones.
 */
package app.journalism.parser;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.AddressBookProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.chat.message.Contact;
import app.chat.message2.ChatUtils;
import app.call.PrefsHelper;
import app.helpers.AppUtils;
import app.support.DimensionUtils;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import j.b.JsonArray;
import j.b.JsonObject;

public class AddressBookParser extends SettingsParser<ResponseType> {

    /**
     * Used for string resources, the content resolver and PrefsHelper, so it must be non-null
     * before parseObject or saveContacts runs.
     */
    public Context context;

    public AddressBookParser(Context context) {
        super();
        this.context = context;
    }

    @Override
    public ResponseType parseObject(JsonObject o) {

        // Only the Success path sets success and errorCode; on any other outcome the response goes
        // back exactly as constructed.
        ServerResponse response = new ServerResponse();
        String error_msg = context.getString(R.string.login_error);
        ArrayList<Contact> contacts = new ArrayList<>();

        Log.d("addressbook", "Address response is " + o.toString());

        // Missing keys and anything thrown by saveContacts are caught here and only printed, so
        // the caller gets the unchanged response and never an exception.
        try {
            JsonObject object = o.getJsonObject("rmail");
            // The match is case-sensitive. Any other status returns a failed response with nothing
            // saved.
            if (object.get("status").toString().equals("Success")) {
                JsonArray array = object.getJsonArray("contact");
                for (int i = 0; i < array.length(); i++) {
                    JsonObject contact = array.getJsonObject(i);
                    String email = contact.get("email").toString();
                    String firstName = ChatUtils.capitalizeString(
                            contact.get("fname").toString());
                    String lastName = ChatUtils.capitalizeString(
                            contact.get("lname").toString());
                    String prcId = DimensionUtils.toProfileId(
                            contact.get("email").toString());
                    // The nickname joins the two capitalized parts with one space, e.g. first
                    // "Ann" and last "Lee" give "Ann Lee".
                    String nickName = firstName + " " + lastName;


                    Contact newContact = new Contact();
                    if ((firstName != null || lastName != null) && email != null) {
                        newContact.nickname = nickName;
                        newContact.email = email;
                        // The reply carries no phone number, so the cell column is always written
                        // as an empty string.
                        newContact.cellPhone = "";
                        newContact.firstName = firstName;
                        newContact.lastName = lastName;
                        newContact.prcId = prcId;
                        contacts.add(newContact);
                    }

                }
                // Called even for an empty list; the batch is then empty, but the
                // updateAddressBook flag is still set.
                saveContacts(contacts);
                response.success = true;
                response.errorCode = 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    public final void saveContacts(ArrayList<Contact> contacts) {
        PrefsHelper prefsHelper = PrefsHelper.getInstance(context);
        SharedPreferences pref = prefsHelper.context.getSharedPreferences("jitsiPref",
                                                                          Context.MODE_PRIVATE);
        // The flag is false until the first save finishes. After that, contacts whose email is
        // already stored get no update operation at all.
        boolean addressBookWasUpdated = pref.getBoolean("updateAddressBook", false);
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        Set<String> emailList = new HashSet<>();
        String[] addressProjection = new String[]{"email"};
        // Every stored email is loaded into a set, so each incoming contact is checked with one
        // lookup. The cursor is closed before any operation is built.
        Cursor c = context.getContentResolver().query(AddressBookProvider.contentUri,
                                                      addressProjection, null, null, null);

        if(c != null) {
            if(c.getCount()  > 0) {
                c.moveToFirst();
                do {
                    emailList.add(c.getString(c.getColumnIndex("email")));
                } while (c.moveToNext());
            }
            c.close();
        }

        for (int i = 0; i < contacts.size(); i++) {
            String email = contacts.get(i).email;
            if (!emailList.isEmpty() && emailList.contains(email)) {
                if (!addressBookWasUpdated) {
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(
                            AddressBookProvider.contentUri);
                    ContentValues values = new ContentValues();
                    values.put("firstname", contacts.get(i).firstName);
                    values.put("lastname", contacts.get(i).lastName);
                    values.put("email", contacts.get(i).email);
                    values.put("nickname", contacts.get(i).nickname);
                    values.put("cell", contacts.get(i).cellPhone);
                    builder.withSelection("prcId=?",
                                          new String[]{contacts.get(i).prcId}).withValues(values);
                    ops.add(builder.build());
                }

            } else {
                // Inserts also write prcId, which is the column later updates select on.
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                        AddressBookProvider.contentUri);
                ContentValues values = new ContentValues();
                values.put("firstname", contacts.get(i).firstName);
                values.put("lastname", contacts.get(i).lastName);
                values.put("email", contacts.get(i).email);
                values.put("nickname", contacts.get(i).nickname);
                values.put("cell", contacts.get(i).cellPhone);
                values.put("prcId", contacts.get(i).prcId);
                builder.withValues(values);
                ops.add(builder.build());
            }

        }
        // All queued operations go in a single applyBatch call. A failure is only logged, and the
        // individual results are not examined.
        try {
            context.getContentResolver().applyBatch(
                    AddressBookProvider.authority, ops);
        } catch (Exception e) {
            AppUtils.logErrorTag(e, new StringBuilder("updateDB: "), "AddressParser");
        }
        // Set whether or not the batch succeeded, so the next save skips updates either way.
        prefsHelper.putBoolean("jitsiPref", "updateAddressBook", true);
    }

    @Override
    public ResponseType parseArray(JsonArray o) {
        // Array replies are not handled and yield null.
        return null;
    }
}
