// Stand-in for Android's SMS provider (com.android.providers.telephony.SmsProvider, authority sms), which
// Robolectric lacks: the table sms in SQLite, served at sms, sms/<id> and sms/inbox (type 1).
package com.android.providers.telephony;

import android.net.Uri;

import com.android.providers.contacts.SqliteProvider;

public class SmsProvider extends SqliteProvider {
    @Override
    protected String[] schema() {
        return new String[]{"create table sms(_id integer primary key autoincrement, thread_id integer, address text,"
                + " person integer, date integer, date_sent integer default 0, read integer default 0,"
                + " seen integer default 0, status integer default -1, type integer, subject text, body text)"};
    }

    @Override
    protected String[] route(Uri uri) {
        return new String[]{"sms", "sms", "inbox".equals(uri.getLastPathSegment()) ? "type=1" : idOf(uri)};
    }
}
