// Stand-in for Android's Contacts provider (com.android.providers.contacts.ContactsProvider2, authority
// com.android.contacts), which Robolectric lacks. Tables raw_contacts, data and groups in SQLite; each raw
// contact is its own contact (contact_id = raw_contact_id). Data rows read through a view that adds the
// contact's display name and sort key (from its name row) and photo id (its photo row). URIs served:
// raw_contacts, data, data/phones, groups, contacts/<id>/photo (the photo stream) and phone_lookup/<number>.
package com.android.providers.contacts;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.List;

public class ContactsProvider2 extends SqliteProvider {
    private static final String NAME = "'" + StructuredName.CONTENT_ITEM_TYPE + "'";
    private static final String PHONE = "'" + Phone.CONTENT_ITEM_TYPE + "'";
    private static final String PHOTO = "'" + Photo.CONTENT_ITEM_TYPE + "'";

    @Override
    protected String[] schema() {
        StringBuilder data = new StringBuilder("create table data(_id integer primary key autoincrement,"
                + " raw_contact_id integer, mimetype text, is_primary integer default 0, is_super_primary integer default 0");
        for (int i = 1; i <= 14; i++) data.append(", data").append(i).append(" text");
        String nameOf = "(select data1 from data where raw_contact_id=d.raw_contact_id and mimetype=" + NAME + ")";
        return new String[]{
                "create table raw_contacts(_id integer primary key autoincrement, account_name text, account_type text,"
                        + " deleted integer default 0, starred integer default 0)",
                data.append(", data15 blob)").toString(),
                "create table groups(_id integer primary key autoincrement, title text, account_name text,"
                        + " account_type text, notes text, deleted integer default 0, group_visible integer default 1)",
                "create trigger raw_contact_deleted after delete on raw_contacts begin"
                        + " delete from data where raw_contact_id=old._id; end",
                "create view view_data as select d.*, d.raw_contact_id as contact_id, "
                        + nameOf + " as display_name, " + nameOf + " as sort_key,"
                        + " (select _id from data where raw_contact_id=d.raw_contact_id and mimetype=" + PHOTO
                        + " and data15 is not null) as photo_id from data d"};
    }

    @Override
    protected String[] route(Uri uri) {
        List<String> path = uri.getPathSegments();
        switch (path.get(0)) {
            case "raw_contacts":
                return new String[]{"raw_contacts", "raw_contacts", idOf(uri)};
            case "groups":
                return new String[]{"groups", "groups", idOf(uri)};
            case "contacts": // contacts/<id>/photo
                return new String[]{"view_data", "data", "raw_contact_id=" + Long.parseLong(path.get(1)) + " and mimetype=" + PHOTO};
            case "phone_lookup": {
                String number = path.get(1).replace(" ", "").replace("-", "").replace("'", "''");
                return new String[]{"(select _id, contact_id, display_name, data1 as number, data2 as type, photo_id"
                        + " from view_data where mimetype=" + PHONE + ")", "data",
                        "replace(replace(number,' ',''),'-','')='" + number + "'"};
            }
            default: // data, data/phones
                return new String[]{"view_data", "data", path.size() > 1 && path.get(1).equals("phones")
                        ? "mimetype=" + PHONE : idOf(uri)};
        }
    }

    /** A name row gets its display name (data1) from the given and family names, as the real provider does. */
    @Override
    protected void complete(ContentValues values) {
        if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype")) && !values.containsKey(StructuredName.DISPLAY_NAME)) {
            String given = values.getAsString(StructuredName.GIVEN_NAME), family = values.getAsString(StructuredName.FAMILY_NAME);
            values.put(StructuredName.DISPLAY_NAME, ((given == null ? "" : given) + " " + (family == null ? "" : family)).trim());
        }
    }
}
