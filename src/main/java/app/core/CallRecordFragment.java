/*
 * Shows the device call log as a list with a search box, an all/missed switch, a per-row action
 * panel and a multi-select delete mode. loadRecords queries CallLog.Calls through the content
 * resolver and fills the records list. CallRecordAdapter draws that list and changes its flags
 * (highlighted, expandFlag, checked) on clicks, then calls notifyDataSetChanged. Each action that
 * needs a runtime permission calls checkPermissions with a request code and returns if the
 * permission is missing; onRequestPermissionsResult then retries that action for codes 10, 30 and
 * 40. Views must be bound in onCreateView before loadRecords runs, since it reads searchText and
 * writes emptyView and searchLayout.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import app.text.TextHelper;

import com.example.oldmanphone.BookAdd;
import com.example.oldmanphone.R;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Also acts as the click listener for the four edit-mode bottom bar buttons, telling them apart by
 * view id in onClick.
 */
public class CallRecordFragment extends Fragment implements View.OnClickListener {

    /**
     * The ListView has a header view at position 0, so every list position is one higher than the
     * matching index in records.
     */
    public ListView listView;
    /**
     * Backing list for the adapter; loadRecords clears it and refills it with isAll true.
     */
    public ArrayList<CallRecord> records = new ArrayList<>();
    public CallRecordAdapter adapter;
    /**
     * Id kept while a WRITE_CALL_LOG request is pending, so onRequestPermissionsResult can call
     * deleteRecords again with the same value; "-1" means delete every checked row.
     */
    public static String pendingDeleteId = "-1";
    /**
     * Index into records, not into the ListView. It is static, so every instance of this fragment
     * shares it, and it can outlive a reload that shortens the list.
     */
    public static int selectedPosition;
    public TextView emptyView;
    public RelativeLayout callLayout;
    public LinearLayout bottomLayout;
    public RelativeLayout searchLayout;
    public EditText searchText;
    public ImageButton clearButton;
    /**
     * Kind of list last loaded: 1 filters to missed calls, and any other value adds no type
     * filter. It stays -1 until loadRecords first stores a value.
     */
    public int type = -1;
    public boolean editMode = false;
    /**
     * True while a delayed search is queued, so more keystrokes within that second post no further
     * runnable.
     */
    public boolean searchPending = false;
    /**
     * Uses the looper of the thread that constructs the fragment; it delays the search and
     * onDestroy removes what is queued.
     */
    public final Handler handler = new Handler();
    /**
     * Runs one second after the first edit of a burst. It reads searchText only when it runs, so
     * later edits in that second are still included in the reload.
     */
    public Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(searchRunnable);
            searchPending = false;
            loadRecords(type, true);
        }
    };
    public SpeechHelper speechHelper = new SpeechHelper();

    /**
     * One call log row as displayed; name holds the text "null" when the log has no cached name.
     */
    public class CallRecord {
        /**
         * 记录ID***
         */
        public String id;
        public String name;
        public String number;
        public int callType;
        public String time;
        public String durationText;
        public boolean highlighted = false;
        /**
         * Empty means the row's action buttons are collapsed, "1" means they are shown; the
         * adapter's dobtn handler switches between the two.
         */
        public String expandFlag = "";
        public boolean checked = false;
    }

    /**
     * Stored as the row view's tag so recycled rows skip the findViewById lookups.
     */
    public static class CallItemHolder {
        public RelativeLayout topLayout;
        public ImageView typeIcon;
        public TextView nameText;
        public TextView numberText;
        public TextView timeText;
        public CheckBox checkBox;
        public Button deleteButton;
        public Button blacklistButton;
        public Button addContactButton;
        public ImageView blacklistFlag;
        public ImageView expandButton;
        public LinearLayout actionLayout;
    }

    /**
     * 列表适配器
     */
    public class CallRecordAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * Rebuilt on each blacklist click as either an insert or a delete statement.
         */
        public String blackSQL;
        /**
         * Resolved when the adapter is constructed, so the adapter must be created while the
         * fragment is attached to an activity.
         */
        public LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        public DatabaseHelper databaseHelper = new DatabaseHelper();

        public CallRecordAdapter() {
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the CallRecord; the click handlers read
            // records directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row button carries its row index as a tag, which onClick parses back to find
            // the record.
            CallItemHolder holder;

            if (convertView == null) {
                holder = new CallItemHolder();
                convertView = inflater.inflate(R.layout.activity_callitem, parent, false);
                holder.topLayout = convertView.findViewById(R.id.toplayout);
                holder.actionLayout = convertView.findViewById(R.id.dolayout);
                holder.nameText = convertView.findViewById(R.id.textView1);
                holder.numberText = convertView.findViewById(R.id.textView2);
                holder.typeIcon = convertView.findViewById(R.id.qrimage);
                holder.timeText = convertView.findViewById(R.id.timelongtext);
                holder.blacklistFlag = convertView.findViewById(R.id.blacklistflag);
                holder.deleteButton = convertView.findViewById(R.id.delbtn);
                holder.blacklistButton = convertView.findViewById(R.id.blacklist);
                holder.expandButton = convertView.findViewById(R.id.dobtn);
                holder.addContactButton = convertView.findViewById(R.id.addtocontact);
                holder.checkBox = convertView.findViewById(R.id.checkBox1);

                holder.deleteButton.setOnClickListener(this);
                holder.expandButton.setOnClickListener(this);
                holder.blacklistButton.setOnClickListener(this);
                holder.addContactButton.setOnClickListener(this);
                holder.checkBox.setOnClickListener(this);

                holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.getTextSize(0));
                holder.numberText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.getTextSize(0));

                convertView.setTag(holder);
            } else {
                holder = (CallItemHolder) convertView.getTag();
            }
            // Tags are set on every bind, not only on inflate, because a recycled view may have
            // belonged to another position.
            holder.deleteButton.setTag(position);
            holder.blacklistButton.setTag(position);
            holder.expandButton.setTag(position);
            holder.addContactButton.setTag(position);
            holder.checkBox.setTag(position);

            // The "null" text comes from loadRecords appending "" to a null cached name. Such rows
            // hide the name and offer the add-to-contact button instead.
            if (records.get(position).name.equals("null")) {
                holder.nameText.setVisibility(View.GONE);
                holder.addContactButton.setVisibility(View.VISIBLE);
            } else {
                holder.nameText.setVisibility(View.VISIBLE);
                holder.nameText.setText(records.get(position).name);
                holder.addContactButton.setVisibility(View.GONE);
            }
            holder.numberText.setText(records.get(position).number);

            // Color and text are set here on every bind because the missed-call branch below
            // overrides both, and the view may be reused for a row of another type.
            holder.timeText.setTextColor(getResources().getColor(R.color.black));
            holder.timeText.setText(records.get(position).time + "  " + records.get(position).durationText);

            // Types follow CallLog.Calls: 1 incoming, 2 outgoing, 3 missed. Type 3 shows in red
            // with the weijie text in place of the duration; any other value shows the Reject
            // text.
            if (records.get(position).callType == 1) {
                holder.typeIcon.setImageResource(R.drawable.callin);
            } else if (records.get(position).callType == 2) {
                holder.typeIcon.setImageResource(R.drawable.callout);
            } else {
                if (records.get(position).callType == 3) {
                    holder.typeIcon.setImageResource(R.drawable.callin);
                    holder.timeText.setTextColor(getResources().getColor(R.color.red));
                    holder.timeText.setText(records.get(position).time + " " + getString(R.string.weijie));
                } else {
                    holder.typeIcon.setImageResource(R.drawable.callin);
                    holder.timeText.setText(records.get(position).time + " " + getString(R.string.Reject));
                }
            }

            if (records.get(position).highlighted) {
                holder.topLayout.setBackgroundResource(R.color.Orange);
            } else {
                holder.topLayout.setBackgroundResource(R.color.white);
            }

            // The blacklist state is checked again on each bind, so a change made by onClick shows
            // as soon as notifyDataSetChanged runs.
            if (PhoneHelper.isBlacklisted(records.get(position).number)) {
                holder.blacklistButton.setText(R.string.removeblacklist);
                holder.blacklistButton.setTextColor(getResources().getColor(R.color.red));
                holder.blacklistFlag.setVisibility(View.VISIBLE);
            } else {
                holder.blacklistButton.setText(R.string.addtoblacklist);
                holder.blacklistFlag.setVisibility(View.GONE);
                holder.blacklistButton.setTextColor(getResources().getColor(R.color.help_view));
            }
            if (records.get(position).expandFlag.equals("")) {
                holder.actionLayout.setVisibility(View.GONE);
                holder.expandButton.setImageResource(R.drawable.down);
            } else {
                holder.actionLayout.setVisibility(View.VISIBLE);
                holder.expandButton.setImageResource(R.drawable.up);
            }
            // The check box shows only in edit mode, but it always mirrors the record's checked
            // flag so recycled rows never keep a stale tick.
            holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
            holder.checkBox.setChecked(records.get(position).checked);

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        /**
         * Handles every button inside a row. It first clears the previous row's highlight and
         * hides the call panel, then reads the row index from the clicked view's tag. Check-box,
         * delete and add-contact clicks return early, and delete relies on the reload done by
         * deleteRecords.
         */
        @Override
        public void onClick(View v) {

            // Bounds check because the shared index may point past a list that has since been
            // reloaded shorter.
            if (selectedPosition >= 0 && selectedPosition < records.size()) {
                records.get(selectedPosition).highlighted = false;
            }
            setPanelVisible(false, 0);
            String subSql;

            selectedPosition = Integer.parseInt(v.getTag().toString());

            switch (v.getId()) {
                case R.id.checkBox1:
                    // The check box already shows its new state, so this case skips the refresh.
                    records.get(selectedPosition).checked = ((CheckBox) v).isChecked();
                    return;
                case R.id.delbtn:
                    deleteRecords(records.get(selectedPosition).id);
                    return;
                case R.id.blacklist:
                    // Removal builds one REPLACE(tel,' ','') =? clause per number variant, with or
                    // between them, and binds the variants array as the arguments. Three variants
                    // therefore give three placeholders and three values, so every stored form of
                    // the number is removed even if it was saved with spaces.
                    if (PhoneHelper.isBlacklisted(records.get(selectedPosition).number)) {
                        blackSQL = "delete from  phoneblacklist where ";
                        subSql = "";
                        String[] phone = PhoneHelper.phoneVariants(records.get(selectedPosition).number);
                        for (String variant : phone) {
                            if (!subSql.isEmpty())
                                subSql = TextHelper.concatTwo(subSql, " or ");
                            subSql = subSql + " REPLACE(tel,' ','') =?";
                        }
                        blackSQL = blackSQL + subSql;
                        databaseHelper.openDatabase();
                        // The table is created if missing before either statement, so a first
                        // blacklist action on a new database does not fail.
                        DatabaseHelper.database.execSQL("create table if not exists phoneblacklist(ID integer primary key,tel text)");
                        DatabaseHelper.database.execSQL(blackSQL, phone);
                    } else {
                        blackSQL = "insert into phoneblacklist (tel) values (?)";
                        String[] phone = {records.get(selectedPosition).number};
                        databaseHelper.openDatabase();
                        DatabaseHelper.database.execSQL("create table if not exists phoneblacklist(ID integer primary key,tel text)");
                        DatabaseHelper.database.execSQL(blackSQL, phone);
                    }
                    break;
                case R.id.dobtn:
                    // Opening a row first clears every row's expand, highlight and check flags, so
                    // at most one row is open; tapping an open row closes it.
                    if (records.get(selectedPosition).expandFlag.equals("")) {
                        clearSelections(CallRecordFragment.this);
                        records.get(selectedPosition).expandFlag = "1";
                    } else {
                        records.get(selectedPosition).expandFlag = "";
                    }
                    break;
                case R.id.addtocontact:
                    // Opens BookAdd with the number as the "tel" extra. onActivityResult reloads
                    // the list when the result code is 1 or 12.
                    Intent i = TextHelper.createIntentWithFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    i.putExtra("tel", records.get(selectedPosition).number);
                    i.setClass(getActivity(), BookAdd.class);
                    startActivityForResult(i, 1);
                    return;
                default:
                    return;
            }
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Resets every row's expand, highlight and check flags; callers refresh the adapter
     * themselves.
     */
    public static void clearSelections(CallRecordFragment fragment) {
        for (CallRecord callRecord : fragment.records) {
            callRecord.expandFlag = "";
            callRecord.highlighted = false;
            callRecord.checked = false;
        }
    }

    /**
     * Speaks the text unless setup value 36 is "0".
     */
    public static void speak(CallRecordFragment fragment, String text, float speed) {
        if (!AppHelper.getSetupValue(36).equals("0"))
            fragment.speechHelper.speak(text, speed);
    }

    /**
     * Bottom bar handler. Cancel leaves edit mode and hides the bar. Select all and select none
     * set every record's check flag. Delete removes the checked rows.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_layout:
                editMode = false;
                setPanelVisible(false, 1);
                break;
            case R.id.selall_layout:
                for (CallRecord record : records) {
                    record.checked = true;
                }
                break;
            case R.id.noselall_layout:
                for (CallRecord record : records) {
                    record.checked = false;
                }
                break;
            case R.id.del_layout:
                // deleteRecords reloads the list itself on success, so this case skips the refresh
                // below.
                deleteRecords("-1");
                return;
            default:
                return;
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * @param type  界面显示的大类型：
     *              0-显示所有通话记录
     *              1-显示未接通话记录(未接电话)
     * @param isAll 是否先清空已加载的记录
     */

    public void loadRecords(int type, boolean isAll) {

        // Without READ_CALL_LOG the method returns at once after requesting the permission with
        // code 10; onRequestPermissionsResult reloads once it is granted.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!checkPermissions(new String[]{android.Manifest.permission.READ_CALL_LOG}, false, 10)) {
                return;
            }
        }

        // Stored before the query so later reloads (search, permission retries, returns from other
        // screens) reuse the same kind of list.
        this.type = type;
        if (isAll)
            records.clear();

        String[] cols = {CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls._ID};
        String where = "";
        String[] args = null;
        Cursor c = null;

        // Missed calls (TYPE 3) are filtered in the query here and filtered again in the read loop
        // below.
        if (type == 1) {
            where = CallLog.Calls.TYPE + "=3";
        }

        // With search text 12, the clause becomes (name like ? or REPLACE(number,' ','') LIKE ? or
        // REPLACE(number,'-','') LIKE ?) with %12% bound three times. A stored "1 2" or "1-2"
        // therefore still matches. The clause is joined to the missed filter with and.
        String sText = searchText.getText().toString();
        if (sText.length() > 0) {
            if (where.length() > 0)
                where = TextHelper.concatTwo(where, " and ");

            where = where + "(" + CallLog.Calls.CACHED_NAME + " like ?";
            where = where + " or REPLACE(" + CallLog.Calls.NUMBER + ",' ','') LIKE ?";
            where = where + " or REPLACE(" + CallLog.Calls.NUMBER + ",'-','') LIKE ?";
            where = TextHelper.concatTwo(where, ")");
            // 搜索内容作为参数传入
            String pattern = "%" + sText + "%";
            args = new String[]{pattern, pattern, pattern};
        }
        // An empty clause becomes null so the query applies no filter.
        if (where.length() == 0)
            where = null;
        // Query exceptions are swallowed; c stays null, nothing is added, and the list shows the
        // empty message.
        try {
            c = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, cols, where, args, CallLog.Calls.DEFAULT_SORT_ORDER);
        } catch (Exception e) {
        }
        if (c != null) {
            // A column count other than the six requested is treated as an unreadable call log.
            // The error text is shown and the method returns before the adapter refresh.
            if (cols.length != c.getColumnCount()) {
                emptyView.setText(getString(R.string.read_callrecord_no));
                emptyView.setVisibility(View.VISIBLE);
                c.close();
                return;
            } else {
                SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                while (c.moveToNext()) {
                    // Rows with an empty number are skipped. In missed mode any row that is not
                    // MISSED_TYPE is dropped as well.
                    if ((type == 1 && c.getInt(c.getColumnIndex(CallLog.Calls.TYPE)) != CallLog.Calls.MISSED_TYPE) || (c.getString(c.getColumnIndex(CallLog.Calls.NUMBER)).isEmpty()))
                        continue;
                    CallRecord r = new CallRecord();
                    String tel = PhoneHelper.normalizeNumber(c.getString(c.getColumnIndex(CallLog.Calls.NUMBER)));
                    r.number = tel;
                    // Appending "" turns a null cached name into the text "null", which getView
                    // and the item click speech test for.
                    r.name = c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NAME)) + "";
                    r.callType = c.getInt(c.getColumnIndex(CallLog.Calls.TYPE));
                    // A zero duration gets the weicall text. Otherwise 125 seconds gives minute 2
                    // and sec 5, shown as calltimelenght, 2, minutes, 5, seconds. Under a minute
                    // the minutes part is left out, so 45 gives only 45 and seconds.
                    if (c.getLong(c.getColumnIndex(CallLog.Calls.DURATION)) == 0) {
                        r.durationText = getString(R.string.weicall);
                    } else {
                        long minute = c.getLong(c.getColumnIndex(CallLog.Calls.DURATION)) / 60;
                        long sec = c.getLong(c.getColumnIndex(CallLog.Calls.DURATION)) - minute * 60;
                        String sTime = getString(R.string.calltimelenght) + (minute > 0 ? String.valueOf(minute) + getString(R.string.minutes) : "") + String.valueOf(sec) + getString(R.string.seconds);
                        r.durationText = sTime;
                    }
                    r.id = c.getString(c.getColumnIndex(CallLog.Calls._ID));
                    // DATE holds epoch milliseconds. It is formatted as yyyy-MM-dd HH:mm:ss and
                    // then passed through PhoneHelper.formatMessageTime.
                    r.time = PhoneHelper.formatMessageTime(sfd.format(new Date(Long.parseLong(c.getString(c.getColumnIndex(CallLog.Calls.DATE))))));
                    r.highlighted = false;
                    r.expandFlag = "";
                    r.checked = false;
                    records.add(r);
                }
                c.close();
            }
        }
        // With no search text, the empty message depends on the kind, and the search bar hides
        // when four rows or fewer are listed. With search text the bar is left alone, and an empty
        // result shows the nofind message.
        emptyView.setVisibility(records.size() > 0 ? View.GONE : View.VISIBLE);
        if (sText.length() == 0) {
            emptyView.setText(getString(type == 0 ? R.string.notonghua : R.string.noweijie));
            searchLayout.setVisibility(records.size() <= 4 ? View.GONE : View.VISIBLE);
        } else {
            emptyView.setText(getString(R.string.nofind));
        }
        adapter.notifyDataSetChanged();

    }

    public Button allButton, unansweredButton;

    /**
     * Deletes one record by id, or every checked record when given "-1", then reloads the current
     * kind. The id is stored before the permission check so a WRITE_CALL_LOG grant (request code
     * 30) can repeat the same call.
     */
    public final void deleteRecords(String recordId) {

        pendingDeleteId = recordId;
        if (Build.VERSION.SDK_INT >= 23) {
            if (!checkPermissions(new String[]{android.Manifest.permission.WRITE_CALL_LOG}, false, 30)) {
                return;
            }
        }

        boolean deleteok = false;

        if (recordId.equals("-1")) {

            // Walks from the end and stops at the first failed delete. If at least one delete
            // succeeded the list is still reloaded. If nothing is checked, nothing is deleted and
            // nothing is reloaded.
            for (int i = records.size() - 1; i >= 0; i--) {
                if (records.get(i).checked) {
                    if (deleteRecord(records.get(i).id)) {
                        deleteok = true;
                    } else {
                        break;
                    }
                }
            }
            if (!deleteok)
                return;
        } else {
            if (!deleteRecord(recordId))
                return;
        }
        loadRecords(this.type, true);
    }

    /**
     * Returns true when the provider reports at least one deleted row. A zero count or an
     * exception shows a message box and returns false.
     */
    public final boolean deleteRecord(String recordId) {
        int affectedRows = 0;
        try {
            affectedRows = getActivity().getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "=" + recordId, null);
        } catch (Exception e) {
        }
        if (affectedRows > 0)
            return true;

        PhoneHelper.startMessageBox(PhoneHelper.currentActivity, getString(R.string.MessageTitle), getString(R.string.del_callrecord_not), "", "", 1, "", 0);
        return false;
    }

    /**
     * panelType 0 is the call panel and 1 the edit-mode bottom bar; any other value changes
     * nothing.
     */
    public final void setPanelVisible(boolean visible, int panelType) {

        int visibility;
        visibility = visible ? View.VISIBLE : View.GONE;
        switch (panelType) {
            case 0:
                callLayout.setVisibility(visibility);
                break;
            case 1:
                bottomLayout.setVisibility(visibility);
                break;
        }

    }

    /**
     * Dials the number the item click handlers stored as the call panel's tag, then hides the
     * panel. If CALL_PHONE is missing it is requested with code 40, and onRequestPermissionsResult
     * calls this method again once granted. Exceptions are swallowed.
     */
    public final void dialSelected() {
        try {
            String phone = String.valueOf(callLayout.getTag());
            if (phone.length() > 0) {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (!checkPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, false, 40)) {
                        return;
                    }
                }
                PhoneHelper.dial(phone);
                setPanelVisible(false, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * An empty result array counts as all granted.
     */
    public final boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only if the system would show a rationale for every permission; an empty array yields
     * true.
     */
    public final boolean shouldShowRationale(String[] permissions) {
        for (String permission : permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when every permission is already held. Otherwise it requests the missing
     * ones, unless silentMode is set, and returns false; the outcome arrives later in
     * onRequestPermissionsResult under requestCode. Callers check SDK_INT >= 23 first because
     * checkSelfPermission and requestPermissions need API 23.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public final boolean checkPermissions(String[] permissions, boolean silentMode, int requestCode) {
        ArrayList<String> permissionsToRequest = new ArrayList<>();

        for (String permission : permissions) {
            if (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        if (permissionsToRequest.size() == 0) {
            return true;
        } else {
            if (!silentMode) {
                String[] permissionsToRequestArray = new String[permissionsToRequest.size()];
                permissionsToRequest.toArray(permissionsToRequestArray);

                requestPermissions(permissionsToRequestArray, requestCode);
            }

            return false;
        }
    }

    /**
     * Switches to missed calls and loads them. Then, only if WRITE_CALL_LOG is already held (a
     * silent check with no prompt), it sets NEW to 0 on every missed call. The list is loaded
     * before this update runs.
     */
    public final void showUnanswered() {
        allButton.setTextColor(getResources().getColor(R.color.white));
        unansweredButton.setTextColor(getResources().getColor(R.color.Orange));
        setPanelVisible(false, 0);
        loadRecords(1, true);

        if (Build.VERSION.SDK_INT >= 23) {
            if (!checkPermissions(new String[]{android.Manifest.permission.WRITE_CALL_LOG}, true, 30)) {
                return;
            }
        }

        ContentValues values = new ContentValues(1);
        values.put(CallLog.Calls.NEW, "0");
        getActivity().getContentResolver().update(CallLog.Calls.CONTENT_URI, values,
                CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE + " AND " + CallLog.Calls.NEW + " !=0", null);
    }

    /**
     * Binds views and listeners, then loads the list. The adapter, emptyView, searchLayout and
     * searchText must all be set before the final load, because loadRecords and showUnanswered use
     * them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_callrecord, container, false);

        callLayout = rootView.findViewById(R.id.calllayout);
        setPanelVisible(false, 0);

        rootView.findViewById(R.id.callbtn).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialSelected();
            }
        });

        // Clearing the text triggers afterTextChanged, which also hides this button and schedules
        // a reload with no filter.
        clearButton = rootView.findViewById(R.id.clearbtn);
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchText.setText("");
                clearButton.setVisibility(View.GONE);
            }
        });

        searchLayout = rootView.findViewById(R.id.searchlayout);

        searchText = rootView.findViewById(R.id.searchtext);

        searchText.addTextChangedListener(new TextWatcher() {

            // Any edit leaves edit mode and hides both panels. The search is posted only when none
            // is queued, so a burst of typing causes a single reload, one second after its first
            // keystroke.
            @Override
            public void afterTextChanged(Editable s) {
                editMode = false;
                setPanelVisible(false, 0);
                setPanelVisible(false, 1);
                clearButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);

                if (!searchPending) {
                    searchPending = true;
                    handler.postDelayed(searchRunnable, 1000);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        listView = rootView.findViewById(R.id.listView1);

        // The header takes list position 0, which is why both item listeners ignore position 0 and
        // subtract one.
        final View hView = inflater.inflate(R.layout.activity_header_list_view, null, false);
        listView.addHeaderView(hView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state hides the call panel.
                setPanelVisible(false, 0);
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    listView.getLastVisiblePosition();
                    listView.getCount();
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // The search bar shows only while the first list item is at the top.
                searchLayout.setVisibility(firstVisibleItem > 0 ? View.GONE : View.VISIBLE);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0)
                    return;// 表头行
                // Outside edit mode a tap selects the row. Only that row is highlighted, the call
                // panel opens with its number stored as the tag for dialSelected, and the name
                // (left out when "null") followed by the number is spoken. In edit mode a tap
                // toggles the row's check.
                if (!editMode) {
                    selectedPosition = position - 1;

                    clearSelections(CallRecordFragment.this);
                    setPanelVisible(true, 0);

                    callLayout.setTag(records.get(selectedPosition).number);

                    setPanelVisible(false, 1);
                    records.get(selectedPosition).highlighted = true;
                    adapter.notifyDataSetChanged();
                    String sTalk = records.get(selectedPosition).name;
                    sTalk = (sTalk.equals("null") ? "" : sTalk);
                    speak(CallRecordFragment.this, TextHelper.newBuilderWithText(sTalk).append(records.get(selectedPosition).number).toString(), 1.0f);
                } else {
                    records.get(position - 1).checked = !records.get(position - 1).checked;
                    adapter.notifyDataSetChanged();
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0)
                    return false;// 表头行
                if (!editMode) {

                    // A long press on the row that is already selected returns false and leaves
                    // the event unconsumed.
                    if (selectedPosition == position - 1)
                        return false;
                    selectedPosition = position - 1;

                    clearSelections(CallRecordFragment.this);
                    setPanelVisible(true, 0);

                    callLayout.setTag(records.get(selectedPosition).number);

                    setPanelVisible(false, 1);
                    records.get(selectedPosition).highlighted = true;
                    adapter.notifyDataSetChanged();
                    String sTalk = records.get(selectedPosition).name;
                    sTalk = (sTalk.equals("null") ? "" : sTalk);
                    speak(CallRecordFragment.this, TextHelper.newBuilderWithText(sTalk).append(records.get(selectedPosition).number)
                            .toString(), 1.0f);
                } else {
                    records.get(position - 1).checked = !records.get(position - 1).checked;
                    adapter.notifyDataSetChanged();
                }

                return true;
            }
        });

        // Toggles edit mode. Entering it clears all row flags, hides the call panel, shows the
        // bottom bar and vibrates through a runnable posted 10 ms later on a local Handler.
        rootView.findViewById(R.id.selectbtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!editMode) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PhoneHelper.vibrate(getActivity());
                            handler.removeCallbacks(this);
                        }
                    }, 10);

                    clearSelections(CallRecordFragment.this);
                    editMode = true;

                    setPanelVisible(false, 0);
                    setPanelVisible(true, 1);

                } else {
                    editMode = false;
                    setPanelVisible(false, 1);
                }
                adapter.notifyDataSetChanged();
            }
        });

        // Orange text marks the active tab; this button loads all calls.
        allButton = rootView.findViewById(R.id.allbtn);
        allButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                allButton.setTextColor(getResources().getColor(R.color.Orange));
                unansweredButton.setTextColor(getResources().getColor(R.color.white));
                setPanelVisible(false, 0);

                loadRecords(0, true);
            }
        });

        unansweredButton = rootView.findViewById(R.id.weibtn);
        unansweredButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showUnanswered();
            }
        });

        // The bar starts hidden; the select button or cancel shows and hides it.
        bottomLayout = rootView.findViewById(R.id.bootlayout);
        setPanelVisible(false, 1);
        RelativeLayout cancelButton = rootView.findViewById(R.id.cancel_layout);
        RelativeLayout selectAllButton = rootView.findViewById(R.id.selall_layout);
        RelativeLayout unselectAllButton = rootView.findViewById(R.id.noselall_layout);
        RelativeLayout deleteButton = rootView.findViewById(R.id.del_layout);
        cancelButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        unselectAllButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        emptyView = rootView.findViewById(R.id.norecorder);
        emptyView.setVisibility(View.GONE);
        adapter = new CallRecordAdapter();
        listView.setAdapter(adapter);

        // type keeps its value when the view is recreated, so a fragment last showing missed calls
        // reopens on that kind. Going through showUnanswered also sets the tab colors and marks
        // missed calls as seen.
        if (type == 1) {
            showUnanswered();
        } else {
            loadRecords(type, true);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // When the fragment is shown again, it leaves edit mode, hides both panels and reloads.
        // Any type other than 0 reloads missed calls.
        super.onHiddenChanged(hidden);
        if (!hidden) {
            editMode = false;
            setPanelVisible(false, 0);
            setPanelVisible(false, 1);
            if (type == 0) {
                allButton.setTextColor(getResources().getColor(R.color.Orange));
                unansweredButton.setTextColor(getResources().getColor(R.color.white));
                loadRecords(0, true);
            } else {
                allButton.setTextColor(getResources().getColor(R.color.white));
                unansweredButton.setTextColor(getResources().getColor(R.color.Orange));
                loadRecords(1, true);
            }
        }
    }

    /**
     * Result codes 1 and 12 reload the list. Result codes 41, 31 and 14 each open this app's
     * settings page with request code 42, 32 or 15; these are the same numbers passed as the last
     * argument of the message boxes in onRequestPermissionsResult. Result codes are tested first,
     * so the requestCode 15 reload runs only when the result code matches none of them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 1 || resultCode == 12) {
            try {
                loadRecords(type, true);
            } catch (Exception e) {
            }
        } else if (resultCode == 41) {
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + getActivity().getPackageName());
                intent.setData(uri);
                getActivity().startActivityForResult(intent, 42);
            } catch (Exception e) {
            }
        } else if (resultCode == 31) {
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + getActivity().getPackageName());
                intent.setData(uri);
                getActivity().startActivityForResult(intent, 32);
            } catch (Exception e) {
            }
        } else if (resultCode == 14) {
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + getActivity().getPackageName());
                intent.setData(uri);
                getActivity().startActivityForResult(intent, 15);
            } catch (Exception e) {
            }
        } else if (requestCode == 15) {
            try {
                loadRecords(type, true);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each request code repeats its action once every permission is granted: 10 reloads the list,
     * 30 calls deleteRecords with pendingDeleteId, and 40 dials. If the system would still show a
     * rationale, it returns silently. Otherwise a message box offers the settings option.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 10) {
            String message;
            String option1;
            String option2 = "取消";

            if (allGranted(grantResults)) {
                loadRecords(type, true);
                return;
            } else if (shouldShowRationale(permissions)) {
                return;
            } else {
                message = getString(R.string.read_callrecord_no);
                option1 = getString(R.string.setpermission);
            }
            PhoneHelper.startMessageBox(getActivity(), getString(R.string.MessageTitle), message, option1, option2, 1, "", 14);
        } else if (requestCode == 30) {
            String message;
            String option1;
            String option2 = "取消";

            if (allGranted(grantResults)) {
                deleteRecords(pendingDeleteId);
                return;
            } else if (shouldShowRationale(permissions)) {
                return;
            } else {
                message = getString(R.string.del_callrecord_no);
                option1 = getString(R.string.setpermission);
            }
            PhoneHelper.startMessageBox(getActivity(), getString(R.string.MessageTitle), message, option1, option2, 1, "", 31);
        } else if (requestCode == 40) {
            String message;
            String option1;
            String option2 = "取消";

            if (allGranted(grantResults)) {
                dialSelected();
                return;
            } else if (shouldShowRationale(permissions)) {
                return;
            } else {
                message = getString(R.string.call_phone_no);
                option1 = getString(R.string.setpermission);
            }
            PhoneHelper.startMessageBox(getActivity(), getString(R.string.MessageTitle), message, option1, option2, 1, "", 41);
        }
    }

    /**
     * Removes a queued search so it cannot run after destroy, then stops any speech in progress.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(searchRunnable);
        records.clear();
        speechHelper.stopIfSpeaking();
        System.gc();
    }

}
