// Stand-in for Android's call log provider (com.android.providers.contacts.CallLogProvider, authority
// call_log), which Robolectric lacks: the table calls in SQLite, served at calls and calls/<id>.
package com.android.providers.contacts;

import android.net.Uri;

public class CallLogProvider extends SqliteProvider {
    @Override
    protected String[] schema() {
        return new String[]{"create table calls(_id integer primary key autoincrement, number text, name text,"
                + " numbertype integer, numberlabel text, type integer, date integer, duration integer,"
                + " new integer default 1, is_read integer default 0)"};
    }

    @Override
    protected String[] route(Uri uri) {
        return new String[]{"calls", "calls", idOf(uri)};
    }
}
