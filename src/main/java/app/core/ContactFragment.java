/*
 * Shows the phone's contacts as a list or a grid, with search, tap-to-call, spoken read-out,
 * blacklisting and single or batch deletion. loadContacts fills the shared contacts list from the
 * contacts provider. It puts first the phone rows of members of the group whose title equals the
 * attentiontext string, then every other phone row, and inserts header entries (itemType 1) that
 * ListAdapter and GridAdapter both draw. Taps and long presses set selectedIndex, highlight one
 * item, put its number on callButton and speak it. Select mode instead toggles checked flags for a
 * batch delete. Deletes first show a confirmation box whose answer comes back through
 * onActivityResult, then go through deleteSelected and deleteContact. Permission requests use
 * request codes 10, 30 and 40, and each one re-runs its action once granted.
 */
package app.core;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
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
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.text.TextHelper;

import com.example.oldmanphone.Blacklist;
import com.example.oldmanphone.BookAdd;
import com.example.oldmanphone.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class ContactFragment extends Fragment implements View.OnClickListener {
    /**
     * Display mode: 1 is the list and any other value is the grid, because switchViewMode only
     * tests mode != 1. The toggle button flips it between 1 and 2, and switchViewMode stores it
     * under setup key 25.
     */
    public int viewMode = 1;
    /**
     * Index into contacts, not a ListView position, because list positions are shifted by one for
     * the header view. It is static, so every instance of the fragment shares it. Item taps set
     * it, and so does ListAdapter.onClick from the button tags.
     */
    public static int selectedIndex = -1;
    /**
     * Tells deleteSelected what to delete after confirmation: -1 means every checked item through
     * DeleteTask, any other value means the single entry at that index.
     */
    public static int pendingDeleteIndex = -1;
    /**
     * Backing data for both adapters. It mixes real contacts (itemType 0) with header or blank
     * entries (itemType 1) and, in grid mode, one padding entry that has a null phone.
     */
    public ArrayList<ContactItem> contacts = new ArrayList<>();
    public boolean selectMode = false;
    /**
     * Makes sure at most one debounced reload is queued at a time; searchRunnable clears it when
     * it runs.
     */
    public boolean searchPending = false;
    public SpeechHelper speechHelper = new SpeechHelper();
    public final Handler handler = new Handler();
    /**
     * Number of entries in contacts that are not real contacts, so contacts.size() - headerCount
     * is the count shown in the title. loadContacts resets it and removeHeaders adjusts it. It is
     * static like selectedIndex.
     */
    public static int headerCount = 0;
    public ListView contactListView;
    public ListAdapter listAdapter;
    public GridView gridView;
    public GridAdapter gridAdapter;
    public TextView titleText;
    public TextView hintText;
    public EditText searchText;
    public ImageButton clearButton;
    public RelativeLayout searchLayout;
    public RelativeLayout callLayout;
    public RelativeLayout messageLayout;
    public LinearLayout bottomLayout;
    public ImageButton callButton;
    public ImageButton selectButton;
    public ImageButton showTypeButton;
    public Button addButton;
    /**
     * 延迟重新加载联系人，也用于搜索输入防抖。
     */
    public Runnable searchRunnable = new Runnable() {
        public void run() {
            // Cleared before loading so that the next keystroke can queue a fresh reload.
            searchPending = false;
            loadContacts();
            // Also drops any other queued posting of this same runnable, such as one from
            // onHiddenChanged or onActivityResult, so a reload that has just run is not repeated.
            handler.removeCallbacks(searchRunnable);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view field is looked up here before switchViewMode and the first load run at the
        // end, because those methods and the listeners dereference callLayout, bottomLayout,
        // searchLayout, hintText and the rest.
        View contactRootView = inflater.inflate(R.layout.activity_contact, container, false);
        callLayout = contactRootView.findViewById(R.id.calllayout);
        callButton = contactRootView.findViewById(R.id.callbtn);
        callLayout.setVisibility(View.GONE);
        callButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                callContact();
            }
        });
        addButton = contactRootView.findViewById(R.id.addbtn);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = TextHelper.createIntentWithFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.setClass(getActivity(), BookAdd.class);
                // Request code 1. The editor's result code 1 or 2 leads onActivityResult to leave
                // select mode and schedule a reload.
                startActivityForResult(intent, 1);
            }
        });
        contactRootView.findViewById(R.id.blacklistbtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = TextHelper.createIntentWithFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.setClass(getActivity(), Blacklist.class);
                // Request code 2. onActivityResult routes by result code, so this returns through
                // the same reload path as the add screen.
                startActivityForResult(intent, 2);
            }
        });
        clearButton = contactRootView.findViewById(R.id.clearbtn);
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Setting the text fires the TextWatcher below, which queues a reload with an
                // empty search key.
                searchText.setText("");
                clearButton.setVisibility(View.GONE);
            }
        });
        searchLayout = contactRootView.findViewById(R.id.searchlayout);
        searchText = contactRootView.findViewById(R.id.searchtext);
        // Each edit ends select mode, hides both panels and queues one reload 1000 ms later. While
        // a reload is pending, further edits add none, so typing "1", "13" and "138" inside one
        // second gives a single load that reads whatever text is there when it runs.
        searchText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                selectMode = false;
                setPanelVisible(false, 0);
                setPanelVisible(false, 1);
                clearButton.setVisibility(editable.length() == 0 ? View.GONE : View.VISIBLE);
                if (!searchPending) {
                    searchPending = true;
                    handler.postDelayed(searchRunnable, 1000L);
                }
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }
        });
        bottomLayout = contactRootView.findViewById(R.id.bootlayout);
        setPanelVisible(false, 1);
        titleText = contactRootView.findViewById(R.id.navigationTitle);
        contactListView = contactRootView.findViewById(R.id.listView1);
        // The header view takes ListView position 0, so a row's position is its contacts index
        // plus one, which is why the click handlers subtract 1.
        View headerView = inflater.inflate(R.layout.activity_header_list_view, null, false);
        contactListView.addHeaderView(headerView);
        contactListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The search bar is shown only while the first visible row is the top one.
                searchLayout.setVisibility(firstVisibleItem > 0 ? View.GONE : View.VISIBLE);
            }

            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Any scroll state change hides the call panel, so it never stays open over a row
                // that has moved.
                setPanelVisible(false, 0);
            }
        });
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is the ListView header view and itemType 1 rows are section headers;
                // neither can be selected.
                if (position == 0 || contacts.get(position - 1).itemType == 1) {
                    return;
                }
                // Outside select mode a tap makes this the only highlighted item. clearSelection
                // resets every flag, the call button's tag carries the number callContact will
                // dial, the call panel shows only when the number is non-empty, and the name
                // followed by the number is spoken.
                if (!selectMode) {
                    selectedIndex = position - 1;
                    clearSelection();
                    callButton.setTag(contacts.get(selectedIndex).phone);
                    contacts.get(selectedIndex).highlighted = true;
                    setPanelVisible(!TextUtils.isEmpty(contacts.get(selectedIndex).phone), 0);
                    setPanelVisible(false, 1);
                    listAdapter.notifyDataSetChanged();
                    speak(ContactFragment.this,contacts.get(selectedIndex).name + contacts.get(selectedIndex).phone, 1.0f);
                    return;
                }
                // In select mode a tap only flips the item's checked flag, which the row's
                // checkbox then shows.
                contacts.get(position - 1).checked = !contacts.get(position - 1).checked;
                listAdapter.notifyDataSetChanged();
            }
        });
        contactListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (position == 0 || contacts.get(position - 1).itemType == 1) {
                    return false;
                }
                if (!selectMode) {
                    // Long-pressing the item that is already selected returns false, leaving the
                    // press unconsumed and the state unchanged.
                    if (selectedIndex == position - 1) {
                        return false;
                    }
                    selectedIndex = position - 1;
                    clearSelection();
                    callButton.setTag(contacts.get(selectedIndex).phone);
                    contacts.get(selectedIndex).highlighted = true;
                    setPanelVisible(!TextUtils.isEmpty(contacts.get(selectedIndex).phone), 0);
                    setPanelVisible(false, 1);
                    listAdapter.notifyDataSetChanged();
                    speak(ContactFragment.this,contacts.get(selectedIndex).name + contacts.get(selectedIndex).phone, 1.0f);
                    return true;
                }
                contacts.get(position - 1).checked = !contacts.get(position - 1).checked;
                listAdapter.notifyDataSetChanged();
                return true;
            }
        });
        listAdapter = new ListAdapter();
        contactListView.setAdapter(listAdapter);
        gridView = contactRootView.findViewById(R.id.gridView1);
        // A transparent selector (ARGB 0), so the only pressed look is the orange background drawn
        // from the highlighted flag.
        gridView.setSelector(new ColorDrawable(0));
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                searchLayout.setVisibility(firstVisibleItem > 0 ? View.GONE : View.VISIBLE);
            }

            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                setPanelVisible(false, 0);
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The grid has no header view, so position is the contacts index directly. Header
                // cells and the padding cell, whose phone is null, are ignored.
                if (contacts.get(position).itemType == 1 || contacts.get(position).phone == null) {
                    return;
                }
                selectedIndex = position;
                clearSelection();
                callButton.setTag(contacts.get(selectedIndex).phone);
                contacts.get(selectedIndex).highlighted = true;
                setPanelVisible(!TextUtils.isEmpty(contacts.get(selectedIndex).phone), 0);
                setPanelVisible(false, 1);
                gridAdapter.notifyDataSetChanged();
                speak(ContactFragment.this,contacts.get(selectedIndex).name + contacts.get(selectedIndex).phone, 1.0f);
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Same guard as a grid tap, plus an early false when the cell is already selected,
                // as in the list's long press.
                if (contacts.get(position).itemType == 1 || contacts.get(position).phone == null || selectedIndex == position) {
                    return false;
                }
                selectedIndex = position;
                clearSelection();
                callButton.setTag(contacts.get(selectedIndex).phone);
                contacts.get(selectedIndex).highlighted = true;
                setPanelVisible(!TextUtils.isEmpty(contacts.get(selectedIndex).phone), 0);
                setPanelVisible(false, 1);
                gridAdapter.notifyDataSetChanged();
                speak(ContactFragment.this,contacts.get(selectedIndex).name + contacts.get(selectedIndex).phone, 1.0f);
                return true;
            }
        });
        gridAdapter = new GridAdapter();
        gridView.setAdapter(gridAdapter);
        showTypeButton = contactRootView.findViewById(R.id.showtypebtn);
        showTypeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Switching mode resets the panels and persists the mode, then reloads because the
                // list and the grid use different header and padding entries.
                viewMode = viewMode == 1 ? 2 : 1;
                switchViewMode(viewMode);
                loadContacts();
                (viewMode == 1 ? listAdapter : gridAdapter).notifyDataSetChanged();
            }
        });
        selectButton = contactRootView.findViewById(R.id.selectbtn);
        selectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Entering select mode vibrates after 10 ms, clears all flags, hides the call
                // panel and shows the bottom panel. The redraw makes the list rows show their
                // checkboxes. Pressing again leaves select mode.
                if (!selectMode) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            PhoneHelper.vibrate(getActivity());
                        }
                    }, 10);
                    clearSelection();
                    selectMode = true;
                    setPanelVisible(false, 0);
                    setPanelVisible(true, 1);
                    (viewMode != 1 ? gridAdapter : listAdapter).notifyDataSetChanged();
                    return;
                }
                selectMode = false;
                setPanelVisible(false, 1);
                (viewMode != 1 ? gridAdapter : listAdapter).notifyDataSetChanged();
            }
        });
        // The four bottom-panel actions share the fragment's onClick, which tells them apart by
        // view id.
        RelativeLayout cancelLayout = contactRootView.findViewById(R.id.cancel_layout);
        RelativeLayout selAllLayout = contactRootView.findViewById(R.id.selall_layout);
        RelativeLayout deselAllLayout = contactRootView.findViewById(R.id.noselall_layout);
        RelativeLayout delLayout = contactRootView.findViewById(R.id.del_layout);
        cancelLayout.setOnClickListener(this);
        selAllLayout.setOnClickListener(this);
        deselAllLayout.setOnClickListener(this);
        delLayout.setOnClickListener(this);
        hintText = contactRootView.findViewById(R.id.nocontact);
        hintText.setVisibility(View.GONE);
        messageLayout = contactRootView.findViewById(R.id.messagelayout);
        messageLayout.setVisibility(View.GONE);
        // Mode saved by switchViewMode under setup key 25; null or empty falls back to the list.
        // Integer.parseInt throws on a non-numeric value.
        String viewTypeSetting = AppHelper.getSetupValue(25);
        if (viewTypeSetting == null || viewTypeSetting.isEmpty()) {
            viewMode = 1;
        } else {
            viewMode = Integer.parseInt(viewTypeSetting);
        }
        switchViewMode(viewMode);
        // The first load is posted 10 ms later instead of run inline, through the same runnable as
        // search, so it is removed again in onDestroy.
        handler.postDelayed(searchRunnable, 10L);
        return contactRootView;
    }

    /**
     * One row of the display. itemType 0 is a contact and 1 is a header or blank cell. action is
     * "" when the row's action bar is collapsed and "1" when it is expanded. contactRowId is the
     * phone Data row _ID that deleteContact deletes. rawContactId is used for de-duplication and
     * raw-contact cleanup. photoId greater than 0 triggers photo loading.
     */
    public class ContactItem {
        public String name;
        public String contactId;
        public String contactRowId;
        public String phone;
        public String rawContactId;
        public long photoId;
        public String action = "";
        public boolean highlighted = false;
        public boolean checked = false;
        public int itemType = 0;

        private ContactItem() {
        }
    }

    /**
     * Draws contacts for the ListView with two view types, contact rows and header rows. It also
     * handles clicks on each row's buttons, whose tag holds the row's contacts index as an
     * Integer.
     */
    public class ListAdapter extends BaseAdapter implements View.OnClickListener {
        public DatabaseHelper dbHelper = new DatabaseHelper();
        public int lastViewType = 0;
        public ContentResolver resolver = null;
        public Bitmap lastBitmap = null;
        public File photoFile;
        public LayoutInflater inflater;
        public String sqlText;

        public int getItemViewType(int i) {
            // Any itemType other than 0 is drawn as a header row, which matches getViewTypeCount
            // of 2.
            return contacts.get(i).itemType == 0 ? 0 : 1;
        }

        public int getViewTypeCount() {
            return 2;
        }

        public int getCount() {
            return contacts.size();
        }

        public Object getItem(int i) {
            // Returns the position itself boxed; callers that need the item read contacts
            // directly.
            return Integer.valueOf(i);
        }

        public long getItemId(int i) {
            return i;
        }

        private ListAdapter() {
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * A recycled view is reused only when the itemType stored under tag_second matches this
         * item's. That tag holds an Integer, read back through its string form. A mismatch leaves
         * both holders null and falls through to inflating a new view of the right type.
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            ContactHolder holder = null;
            HeaderHolder headerHolder = null;
            int type = getItemViewType(i);
            if (view != null) {
                lastViewType = Integer.valueOf(String.valueOf(view.getTag(R.id.tag_second)));
                if (type == 0) {
                    if (lastViewType == contacts.get(i).itemType) {
                        holder = (ContactHolder) view.getTag(R.id.tag_first);
                    }
                } else if (type == 1 && lastViewType == contacts.get(i).itemType) {
                    headerHolder = (HeaderHolder) view.getTag(R.id.tag_first);
                }
            }
            if (view == null || (contacts.get(i).itemType == 0 && holder == null) || (contacts.get(i).itemType == 1 && headerHolder == null)) {
                if (type == 0) {
                    holder = new ContactHolder();
                    view = inflater.inflate(R.layout.activity_contactitem, null);
                    holder.photo = view.findViewById(R.id.photo);
                    holder.topLayout = view.findViewById(R.id.toplayout);
                    holder.nameText = view.findViewById(R.id.name);
                    holder.phoneText = view.findViewById(R.id.phone);
                    holder.blacklistFlag = view.findViewById(R.id.blacklistflag);
                    holder.actionLayout = view.findViewById(R.id.dolayout);
                    holder.actionIcon = view.findViewById(R.id.dobtn);
                    holder.editButton = view.findViewById(R.id.editbtn);
                    holder.deleteButton = view.findViewById(R.id.delbtn);
                    holder.blacklistButton = view.findViewById(R.id.blacklist);
                    holder.checkBox = view.findViewById(R.id.checkBox1);
                    holder.actionIcon.setOnClickListener(this);
                    holder.editButton.setOnClickListener(this);
                    holder.deleteButton.setOnClickListener(this);
                    holder.blacklistButton.setOnClickListener(this);
                    holder.checkBox.setOnClickListener(this);
                    // Text size comes from AppConfig.getTextSize(0) and is set once per inflated
                    // row, not on each rebind.
                    holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.getTextSize(0));
                    holder.phoneText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.getTextSize(0));
                    view.setTag(R.id.tag_first, holder);
                    view.setTag(R.id.tag_second, Integer.valueOf(contacts.get(i).itemType));
                } else if (type == 1) {
                    headerHolder = new HeaderHolder();
                    view = inflater.inflate(R.layout.activity_null, viewGroup, false);
                    headerHolder.title = view.findViewById(R.id.textView1);
                    view.setTag(R.id.tag_first, headerHolder);
                    view.setTag(R.id.tag_second, Integer.valueOf(contacts.get(i).itemType));
                }
            }
            if (type == 0) {
                holder.nameText.setText(contacts.get(i).name);
                holder.phoneText.setText(contacts.get(i).phone);
                // Each button carries this row's index, which onClick reads back into
                // selectedIndex.
                holder.editButton.setTag(Integer.valueOf(i));
                holder.deleteButton.setTag(Integer.valueOf(i));
                holder.blacklistButton.setTag(Integer.valueOf(i));
                holder.checkBox.setTag(Integer.valueOf(i));
                holder.actionIcon.setTag(Integer.valueOf(i));
                // Only rows with photoId greater than 0 show a photo. A JPEG in AppConfig.photoDir
                // named after the number comes first, for example photoDir/13800000000.jpg.
                // Failing that, the provider's photo stream for the contact is opened. Rows with
                // no photo id hide the image view.
                if (contacts.get(i).photoId > 0) {
                    this.photoFile = new File(TextHelper.appendTwoAndGet(new StringBuilder().append(AppConfig.photoDir).append("/"), contacts.get(i).phone, ".jpg"));
                    if (this.photoFile.exists()) {
                        holder.photo.setImageDrawable(Drawable.createFromPath(this.photoFile.getPath()));
                        holder.photo.setVisibility(View.VISIBLE);
                    } else {
                        // The resolver is fetched lazily and kept. On API 23 and up, a silent
                        // permission check gets it only when READ_CONTACTS is already granted and
                        // never prompts; otherwise the photo is skipped for this bind.
                        if (this.resolver == null) {
                            if (Build.VERSION.SDK_INT >= 23) {
                                String[] permissions = new String[]{Manifest.permission.READ_CONTACTS};
                                if (checkPermissions(permissions, true, 10)) {
                                    this.resolver = getActivity().getContentResolver();
                                }
                            } else {
                                this.resolver = getActivity().getContentResolver();
                            }
                        }
                        if (this.resolver != null) {
                            // contactId must hold a numeric string, because Long.parseLong throws
                            // otherwise.
                            Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contacts.get(i).contactId));
                            try (InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(this.resolver, photoUri)) {
                                // The decoded bitmap is kept in lastBitmap and shown only when it
                                // is non-null; try-with-resources closes the stream.
                                this.lastBitmap = BitmapFactory.decodeStream(photoStream);
                            } catch (IOException e) {
                            }
                            if (this.lastBitmap != null) {
                                holder.photo.setImageBitmap(this.lastBitmap);
                                holder.photo.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    holder.photo.setVisibility(View.GONE);
                }
                // An empty action means the action bar is collapsed, with a down arrow; any other
                // value expands it with an up arrow.
                if (contacts.get(i).action.equals("")) {
                    holder.actionLayout.setVisibility(View.GONE);
                    holder.actionIcon.setImageResource(R.drawable.down);
                } else {
                    holder.actionLayout.setVisibility(View.VISIBLE);
                    holder.actionIcon.setImageResource(R.drawable.up);
                }
                if (contacts.get(i).highlighted) {
                    holder.topLayout.setBackgroundResource(R.color.Orange);
                } else {
                    holder.topLayout.setBackgroundResource(R.color.white);
                }
                // The blacklist button's label, colour and the row's flag icon follow
                // PhoneHelper.isBlacklisted on each bind, so they refresh after every
                // notifyDataSetChanged.
                if (PhoneHelper.isBlacklisted(contacts.get(i).phone)) {
                    holder.blacklistButton.setText(R.string.removeblacklist);
                    holder.blacklistFlag.setVisibility(View.VISIBLE);
                    holder.blacklistButton.setTextColor(getResources().getColor(R.color.red));
                } else {
                    holder.blacklistButton.setText(R.string.addtoblacklist);
                    holder.blacklistFlag.setVisibility(View.GONE);
                    holder.blacklistButton.setTextColor(getResources().getColor(R.color.help_view));
                }
                // INVISIBLE rather than GONE keeps the checkbox's space, so the row layout does
                // not shift when select mode toggles.
                holder.checkBox.setVisibility(selectMode ? View.VISIBLE : View.INVISIBLE);
                holder.checkBox.setChecked(contacts.get(i).checked);
            } else if (type == 1) {
                headerHolder.title.setText(contacts.get(i).name);
            }
            return view;
        }

        public void onClick(View view) {
            String[] args;
            int i = 0;
            // The tag set in getView gives the contacts index, and it is stored in the static
            // selectedIndex shared with the fragment.
            selectedIndex = Integer.parseInt(view.getTag().toString());
            switch (view.getId()) {
                case R.id.blacklist:
                    // Removal builds one " REPLACE(tel,' ','') =?" term per number variant, joined
                    // by " or ". Two variants, for example, give "... where  REPLACE(tel,' ','')
                    // =? or  REPLACE(tel,' ','') =?" bound to those two strings, so stored numbers
                    // match with their spaces ignored.
                    if (PhoneHelper.isBlacklisted(contacts.get(selectedIndex).phone)) {
                        this.sqlText = "delete from  phoneblacklist where ";
                        String findText = "";
                        String[] phoneNumbers = PhoneHelper.phoneVariants(contacts.get(selectedIndex).phone);
                        while (i < phoneNumbers.length) {
                            if (!findText.isEmpty()) {
                                findText = TextHelper.concatTwo(findText, " or ");
                            }
                            findText = TextHelper.concatTwo(findText, " REPLACE(tel,' ','') =?");
                            i++;
                        }
                        this.sqlText = TextHelper.appendTwoAndGet(new StringBuilder(), this.sqlText, findText);
                        this.dbHelper.openDatabase();
                        // The table is created if missing so the delete does not fail on a
                        // database that has never held a blacklist.
                        DatabaseHelper.database.execSQL("create table if not exists phoneblacklist(ID integer primary key,tel text)");
                        DatabaseHelper.database.execSQL(this.sqlText, phoneNumbers);
                    } else {
                        // Adding stores the number exactly as it appears on the row, in one bound
                        // parameter.
                        this.sqlText = "insert into phoneblacklist (tel) values (?)";
                        args = new String[]{contacts.get(selectedIndex).phone};
                        this.dbHelper.openDatabase();
                        DatabaseHelper.database.execSQL("create table if not exists phoneblacklist(ID integer primary key,tel text)");
                        DatabaseHelper.database.execSQL(this.sqlText, args);
                    }
                    (viewMode == 1 ? listAdapter : gridAdapter).notifyDataSetChanged();
                    return;
                case R.id.checkBox1:
                    // Copies the checkbox's new state into the item so it survives the row being
                    // recycled.
                    contacts.get(selectedIndex).checked = ((CheckBox) view).isChecked();
                    return;
                case R.id.delbtn:
                    // The index is kept for deleteSelected. The message box uses code 3, which
                    // comes back through onActivityResult as result code 3 and triggers the
                    // delete.
                    pendingDeleteIndex = selectedIndex;
                    PhoneHelper.startMessageBox(getActivity(), getString(R.string.MessageTitle), getString(R.string.confirm) + getString(R.string.delbtn) + "?", "" + getString(R.string.button_yes), getString(R.string.button_no), 0, "", 3);
                    return;
                case R.id.dobtn:
                    // Expanding first clears every item, so at most one row has its action bar
                    // open; a second press collapses it. The call panel is hidden either way.
                    if (contacts.get(selectedIndex).action.equals("")) {
                        clearSelection();
                        contacts.get(selectedIndex).action = "1";
                    } else {
                        contacts.get(selectedIndex).action = "";
                    }
                    setPanelVisible(false, 0);
                    (viewMode != 1 ? gridAdapter : listAdapter).notifyDataSetChanged();
                    return;
                case R.id.editbtn:
                    Intent intent = TextHelper.createIntentWithFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // The editor gets the contact id and the phone Data row _id, under request
                    // code 1, so its result reloads through onActivityResult.
                    intent.putExtra("contactid", contacts.get(selectedIndex).contactId);
                    intent.putExtra("_id", contacts.get(selectedIndex).contactRowId);
                    intent.setClass(getActivity(), BookAdd.class);
                    startActivityForResult(intent, 1);
                    return;
                default:
                    return;
            }
        }
    }

    public static class ContactHolder {
        public RelativeLayout topLayout;
        public ImageView photo;
        public TextView nameText;
        public TextView phoneText;
        public LinearLayout actionLayout;
        public ImageView actionIcon;
        public Button editButton;
        public Button deleteButton;
        public Button blacklistButton;
        public ImageView blacklistFlag;
        public CheckBox checkBox;
    }

    /**
     * Draws contacts for the GridView; positions map straight to contacts indexes because there is
     * no header view. The condition below holds for itemType 0 and 1, the only values loadContacts
     * assigns, so every call inflates a fresh cell.
     */
    public class GridAdapter extends BaseAdapter {
        public LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        public ContentResolver resolver = null;
        public Bitmap lastBitmap = null;
        public File photoFile;

        public int getCount() {
            return contacts.size();
        }

        public Object getItem(int i) {
            return Integer.valueOf(i);
        }

        public long getItemId(int i) {
            return i;
        }

        private GridAdapter() {
        }

        public View getView(int i, View view, ViewGroup viewGroup) {
            GridHolder holder = null;
            HeaderHolder headerHolder = null;
            if (view == null || contacts.get(i).itemType == 0 || contacts.get(i).itemType == 1) {
                switch (contacts.get(i).itemType) {
                    case 0:
                        holder = new GridHolder();
                        view = inflater.inflate(R.layout.activity_contact_grid, null);
                        holder.layout = view.findViewById(R.id.mainlayout);
                        holder.icon = view.findViewById(R.id.imageView1);
                        holder.title = view.findViewById(R.id.textView1);
                        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.getTextSize(0));
                        view.setTag(holder);
                        break;
                    case 1:
                        headerHolder = new HeaderHolder();
                        // Header cells are the blank entries grid mode adds at the front, shown on
                        // a black background.
                        view = inflater.inflate(R.layout.activity_header_list_view, viewGroup, false);
                        headerHolder.title = view.findViewById(R.id.textView1);
                        headerHolder.title.setBackgroundResource(R.color.black);
                        view.setTag(headerHolder);
                        break;
                }
            }
            if (contacts.get(i).itemType == 0) {
                holder.title.setText(contacts.get(i).name);
                if (contacts.get(i).highlighted) {
                    holder.layout.setBackgroundResource(R.color.Orange);
                } else {
                    holder.layout.setBackgroundResource(R.drawable.back4);
                }
                // The padding cell added by loadContacts has a null phone, so its icon is hidden
                // while still taking up space.
                if (contacts.get(i).phone == null) {
                    holder.icon.setVisibility(View.INVISIBLE);
                } else {
                    holder.icon.setVisibility(View.VISIBLE);
                }
                // Same photo lookup as ListAdapter, cached JPEG first and then the provider
                // stream, but the icon's visibility is left as set above.
                if (contacts.get(i).photoId > 0) {
                    this.photoFile = new File(TextHelper.appendTwoAndGet(new StringBuilder().append(AppConfig.photoDir).append("/"), contacts.get(i).phone, ".jpg"));
                    if (this.photoFile.exists()) {
                        holder.icon.setImageDrawable(Drawable.createFromPath(this.photoFile.getPath()));
                    } else {
                        if (this.resolver == null) {
                            if (Build.VERSION.SDK_INT >= 23) {
                                String[] permissions = new String[]{Manifest.permission.READ_CONTACTS};
                                if (checkPermissions(permissions, true, 10)) {
                                    this.resolver = getActivity().getContentResolver();
                                }
                            } else {
                                this.resolver = getActivity().getContentResolver();
                            }
                        }
                        if (this.resolver != null) {
                            Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contacts.get(i).contactId));
                            try (InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(this.resolver, photoUri)) {
                                this.lastBitmap = BitmapFactory.decodeStream(photoStream);
                            } catch (IOException e) {
                            }
                            if (this.lastBitmap != null) {
                                holder.icon.setImageBitmap(this.lastBitmap);
                            }
                        }
                    }
                }
            }
            return view;
        }
    }

    public static class GridHolder {
        public RelativeLayout layout;
        public ImageView icon;
        public TextView title;
    }

    public static class HeaderHolder {
        public TextView title;
    }

    /**
     * Deletes every checked contact on a background thread while showing progress in hintText.
     * While busy it sets AppConfig.busy, and messageLayout acts as the running flag the loop
     * polls.
     */
    public class DeleteTask extends AsyncTask {
        public int totalCount = 0;
        /**
         * Starts at 1, so the first update reads "1/N" as the first deletion finishes.
         */
        public int progress = 1;

        public void onPreExecute() {
            AppConfig.busy = true;
            messageLayout.setVisibility(View.VISIBLE);
            // Counts only checked real contacts; headers may be checked by select-all but are
            // skipped here and in doInBackground.
            for (int i = contacts.size() - 1; i >= 0; i--) {
                if (contacts.get(i).checked && contacts.get(i).itemType == 0) {
                    this.totalCount++;
                }
            }
            hintText.setText(getActivity().getString(R.string.deleteing) + " " + this.progress + "/" + this.totalCount);
            hintText.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        public Object doInBackground(Object[] objArr) {
            // Walks from the end so each removal, posted to the UI thread by deleteContact, cannot
            // shift indexes still to be visited. The loop ends early when messageLayout is no
            // longer visible or the index passes the list's current size.
            for (int i = contacts.size() - 1; i >= 0 && messageLayout.getVisibility() == View.VISIBLE && i < contacts.size(); i--) {
                if (contacts.get(i).checked && contacts.get(i).itemType == 0) {
                    // Stops at the first failed delete; deleteContact has already shown its own
                    // message box.
                    if (!deleteContact(i)) {
                        return null;
                    }
                    publishProgress(new Integer[]{this.progress});
                    this.progress++;
                }
            }
            return null;
        }

        public void onPostExecute(Object obj) {
            // Tidies headers left with nothing under them, then recounts real contacts for the
            // bottom panel and the title. The title is updated only when no search text is active.
            removeHeaders();
            (viewMode == 1 ? listAdapter : gridAdapter).notifyDataSetChanged();
            hintText.setVisibility(View.GONE);
            if (contacts.size() - ContactFragment.this.headerCount == 0) {
                setPanelVisible(false, 1);
            }
            if (searchText.getText().toString().length() == 0) {
                titleText.setText((contacts.size() - ContactFragment.this.headerCount) + "位" + getString(R.string.book_text));
            }
            super.onPostExecute(obj);
            messageLayout.setVisibility(View.GONE);
            AppConfig.busy = false;
        }

        /**
         * Progress values arrive as the Integer[] built in doInBackground.
         */
        public void onProgressUpdate(Object[] objArr) {
            Integer[] numArr = (Integer[]) objArr;
            hintText.setText(getActivity().getString(R.string.deleteing) + " " + numArr[0] + "/" + this.totalCount);
            super.onProgressUpdate(numArr);
        }
    }

    /**
     * Resets the expanded, highlighted and checked state on every entry, headers included, so one
     * call leaves no row selected.
     */
    public final void clearSelection() {
        for (ContactItem contact : this.contacts) {
            contact.action = "";
            contact.highlighted = false;
            contact.checked = false;
        }
    }

    /**
     * type 0 is the call panel and type 1 the bottom select-mode panel; any other type does
     * nothing.
     */
    public final void setPanelVisible(boolean visible, int type) {
        if (type == 0) {
            this.callLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else if (type == 1) {
            this.bottomLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Handles the bottom panel. Select-all and deselect-all touch every entry, headers included,
     * because DeleteTask filters by itemType. Delete sets pendingDeleteIndex to -1 so the
     * confirmed delete runs as a batch.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_layout:
                selectMode = false;
                setPanelVisible(false, 1);
                (viewMode == 1 ? listAdapter : gridAdapter).notifyDataSetChanged();
                return;
            case R.id.selall_layout:
                Iterator it = this.contacts.iterator();
                while (it.hasNext()) {
                    ((ContactItem) it.next()).checked = true;
                }
                (viewMode == 1 ? listAdapter : gridAdapter).notifyDataSetChanged();
                return;
            case R.id.noselall_layout:
                Iterator it2 = this.contacts.iterator();
                while (it2.hasNext()) {
                    ((ContactItem) it2.next()).checked = false;
                }
                (viewMode == 1 ? listAdapter : gridAdapter).notifyDataSetChanged();
                return;
            case R.id.del_layout:
                pendingDeleteIndex = -1;
                // Code 4 comes back through onActivityResult as result code 4, which also calls
                // deleteSelected.
                PhoneHelper.startMessageBox(getActivity(), getString(R.string.MessageTitle), getString(R.string.confirm) + getString(R.string.delbtn) + "?", "" + getString(R.string.button_yes), getString(R.string.button_no), 0, "", 4);
                return;
            default:
                
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public final boolean checkPermissions(String[] permissions, boolean silent, int code) {
        ArrayList deniedList = new ArrayList();
        for (String permission : permissions) {
            if (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(permission);
            }
        }
        if (deniedList.size() == 0) {
            return true;
        }
        if (!silent) {
            String[] permissionArray = new String[deniedList.size()];
            deniedList.toArray(permissionArray);
            this.requestPermissions(permissionArray, code);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        FragmentActivity activity;
        String title;
        String message;
        String setting;
        int result;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 10) {
            if (requestCode != 30) {
                if (requestCode != 40) {
                    return;
                }
                if (allGranted(grantResults)) {
                    callContact();
                    return;
                }
                if (shouldShowRationale(permissions)) {
                    return;
                }
                activity = getActivity();
                title = getString(R.string.MessageTitle);
                message = getString(R.string.call_phone_no);
                setting = getString(R.string.setpermission);
                result = 41;
            } else {
                if (allGranted(grantResults)) {
                    deleteSelected();
                    return;
                }
                if (shouldShowRationale(permissions)) {
                    return;
                }
                activity = getActivity();
                title = getString(R.string.MessageTitle);
                message = getString(R.string.del_contacts_no);
                setting = getString(R.string.setpermission);
                result = 31;
            }
        } else {
            if (allGranted(grantResults)) {
                loadContacts();
                return;
            }
            if (shouldShowRationale(permissions)) {
                return;
            }
            activity = getActivity();
            title = getString(R.string.MessageTitle);
            message = getString(R.string.read_contacts_no);
            setting = getString(R.string.setpermission);
            result = 14;
        }
        PhoneHelper.startMessageBox(activity, title, message, setting, "取消", 1, "", result);
    }

    /**
     * An empty grantResults array counts as all granted.
     */
    public final boolean allGranted(int[] grantResults) {
        for (int i : grantResults) {
            if (i == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only if the rationale should be shown for every permission; an empty array gives true.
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
     * Routes by result code, because both the child screens and PhoneHelper message boxes report
     * through it. 1 or 2 resets select mode and reloads. 3 or 4 deletes. 14, 31 and 41 open the
     * app's settings page under request codes 15, 32 and 42. 12, or any other code when the
     * request code is 15, reloads.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == 1 || resultCode == 2) {
                selectMode = false;
                setPanelVisible(false, 1);
                handler.postDelayed(searchRunnable, 10L);
                return;
            }
            if (resultCode == 3 || resultCode == 4) {
                deleteSelected();
                return;
            }
            if (resultCode != 12) {
                if (resultCode == 14) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                    getActivity().startActivityForResult(intent, 15);
                    return;
                }
                if (resultCode != 31) {
                    if (resultCode != 41) {
                        // Any result code not listed above reloads only when returning from the
                        // settings page opened with request code 15.
                        if (requestCode != 15) {
                            return;
                        }
                    } else {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                        getActivity().startActivityForResult(intent, 42);
                        return;
                    }
                } else {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                    getActivity().startActivityForResult(intent, 32);
                    return;
                }
            }
            // Reached for result code 12, or for request code 15 with an unlisted result code.
            loadContacts();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dials the number stored on callButton's tag by the last selection, and does nothing for an
     * empty tag. On API 23 and up without CALL_PHONE it asks under code 40 and the call runs again
     * once granted. Any exception, such as a missing tag, is swallowed.
     */
    public final void callContact() {
        Object tag;
        try {
            tag = this.callButton.getTag();
            if (tag.toString().length() > 0 && (Build.VERSION.SDK_INT < 23 || checkPermissions(new String[]{Manifest.permission.CALL_PHONE}, false, 40))) {
                PhoneHelper.dial(tag.toString());
                setPanelVisible(false, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Needs WRITE_CONTACTS; without it the request goes out under code 30 and this runs again once
     * granted. pendingDeleteIndex -1 starts the batch task. Otherwise the single delete runs
     * inline on the UI thread, where the list removal posted by deleteContact runs at once, so
     * removeHeaders already sees the shorter list.
     */
    public final void deleteSelected() {
        if (Build.VERSION.SDK_INT >= 23 && !checkPermissions(new String[]{Manifest.permission.WRITE_CONTACTS}, false, 30)) {
            return;
        }
        if (pendingDeleteIndex == -1) {
            new DeleteTask().execute(new Void[0]);
        } else if (deleteContact(pendingDeleteIndex)) {
            removeHeaders();
            (viewMode == 1 ? listAdapter : gridAdapter).notifyDataSetChanged();
            // Same tidy-up as DeleteTask.onPostExecute: hide the bottom panel once no real
            // contacts remain, and recount the title when no search is active.
            if ((contacts.size() - ContactFragment.this.headerCount) == 0) {
                setPanelVisible(false, 1);
            }
            if (searchText.getText().toString().length() == 0) {
                titleText.setText((contacts.size() - ContactFragment.this.headerCount) + "位" + getString(R.string.book_text));
            }
        }
    }

    /**
     * Deletes the phone Data row by its _id. If no row was deleted, it shows a message box and
     * returns false. Otherwise, when the raw contact has no phone rows left, it deletes the raw
     * contact too. It then removes every variant of the number from the local locationmenber, sos
     * and locationlist tables. Any exception returns false.
     */
    public final boolean deleteContact(int index) {
        Cursor phoneCursor;
        try {
            if (getActivity().getContentResolver().delete(ContactsContract.Data.CONTENT_URI, "_id=" + this.contacts.get(index).contactRowId, null) <= 0) {
                PhoneHelper.startMessageBox(PhoneHelper.currentActivity, getString(R.string.MessageTitle), getString(R.string.del_contacts_no), "", "", 1, "", 0);
            } else {
                phoneCursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone._ID},
                        ContactsContract.Data.RAW_CONTACT_ID + " = " + this.contacts.get(index).rawContactId,
                        null,
                        null);
                // Runs after the Data row is gone, so a count of zero means the deleted number was
                // the raw contact's last phone row.
                if (phoneCursor.getCount() == 0) {
                    getActivity().getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, "_id='" + this.contacts.get(index).rawContactId + "'", null);
                }
                phoneCursor.close();
                DatabaseHelper dbHelper = new DatabaseHelper();
                String[] phoneNumbers = PhoneHelper.phoneVariants(this.contacts.get(index).phone);
                String findText = "";
                // One " REPLACE(phoneNumber,' ','') =?" term per number variant, joined by " or ",
                // is bound to the variants array for all three local tables.
                for (int i = 0; i < phoneNumbers.length; i++) {
                    if (!findText.isEmpty()) {
                        findText += " or ";
                    }
                    findText += " REPLACE(phoneNumber,' ','') =?";
                }
                String deleteLocationSql = "delete from locationmenber where " + findText;
                dbHelper.openDatabase();
                // Each table is created if missing so the delete does not fail on a fresh
                // database.
                DatabaseHelper.database.execSQL("create table if not exists locationmenber(ID integer primary key,phoneNumber text)");
                DatabaseHelper.database.execSQL(deleteLocationSql, phoneNumbers);
                String deleteSosSql = "delete from sos where " + findText;
                dbHelper.openDatabase();
                DatabaseHelper.database.execSQL("create table if not exists sos(ID integer primary key,phoneNumber text)");
                DatabaseHelper.database.execSQL(deleteSosSql, phoneNumbers);
                String deleteLocationListSql = "delete from locationlist where " + findText;
                dbHelper.openDatabase();
                DatabaseHelper.database.execSQL("create table if not exists locationlist(ID integer primary key,phoneNumber text,nums integer,needlocation integer)");
                DatabaseHelper.database.execSQL(deleteLocationListSql, phoneNumbers);
                // 列表只在主线程修改（批量删除在后台线程执行）
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        contacts.remove(index);
                    }
                });
                // Called after the queries and the posted list removal, just before reporting
                // success.
                dbHelper.checkOpen();
                return true;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return false;
    }

    /**
     * Rebuilds contacts from scratch. Phone rows of the group titled attentiontext come first,
     * then every other phone row whose raw contact is not already listed, with the same search
     * filter applied to both. In list mode headers are inserted; in grid mode leading blanks and
     * padding are added. Without READ_CONTACTS on API 23 and up it asks under code 10 and loads
     * again once granted.
     */
    public final void loadContacts() {
        if (Build.VERSION.SDK_INT >= 23 && !checkPermissions(new String[]{Manifest.permission.READ_CONTACTS}, false, 10)) {
            return;
        }
        String searchKey = searchText.getText().toString();
        // 单引号转义，防止搜索内容破坏查询条件
        String likeKey = searchKey.replace("'", "''");
        // Reset before the rebuild; every header or padding entry added below adds to it again.
        headerCount = 0;
        String selectClause;
        long groupId;
        Cursor phoneCursor;
        int size;
        try {
            hintText.setVisibility(View.GONE);
            contacts.clear();
            // Looks up the group's _ID by title; the first match is used.
            Cursor cursor = getActivity().getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
                    new String[]{ContactsContract.Groups._ID},
                    ContactsContract.Groups.TITLE + "=?",
                    new String[]{getString(R.string.attentiontext)},
                    null);
            if (cursor != null) {
                // The query asks for one column, so any other column count is treated as
                // unreadable contacts: the no-permission hint shows and the search bar hides.
                if (1 != cursor.getColumnCount()) {
                    hintText.setText(getString(R.string.read_Permissions_no));
                    hintText.setVisibility(View.VISIBLE);
                    cursor.close();
                    searchLayout.setVisibility(View.GONE);
                    return;
                }
                if (cursor.moveToFirst()) {
                    groupId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups._ID));
                    cursor.close();
                    // Selects group-membership rows of that group, whose raw contact ids feed the
                    // next query.
                    selectClause = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " =" + groupId;
                    phoneCursor = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                            new String[]{ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID},
                            selectClause,
                            null,
                            ContactsContract.Data.SORT_KEY_PRIMARY);
                    if (phoneCursor != null) {
                        selectClause = "";
                        // Builds a comma list of member raw contact ids, for example "12,15,20",
                        // for the IN clause.
                        while (phoneCursor.moveToNext()) {
                            if (!selectClause.isEmpty()) {
                                selectClause = selectClause + ",";
                            }
                            selectClause = selectClause + phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID));
                        }
                        phoneCursor.close();
                        // An empty list means the group has no members, and the group section
                        // stays empty.
                        if (!selectClause.isEmpty()) {
                            selectClause = ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " in (" + selectClause + ")" + " " +
                                    " AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
                            // The search matches the display name, or the number with spaces
                            // removed, or the number with hyphens removed. So key "1381" matches a
                            // number stored as "138 1234" or "138-1234".
                            if (searchKey.length() > 0) {
                                selectClause = selectClause + " and (" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like '%" + likeKey + "%'";
                                selectClause = selectClause + " or REPLACE(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ",' ','') LIKE '%" + likeKey + "%'";
                                selectClause = selectClause + " or REPLACE(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ",'-','') LIKE '%" + likeKey + "%'";
                                selectClause = selectClause + ")";
                            }
                            phoneCursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    new String[]{ContactsContract.Data.PHOTO_ID,
                                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                                            ContactsContract.CommonDataKinds.Phone._ID,
                                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID},
                                    selectClause,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
                            if (phoneCursor != null) {
                                while (phoneCursor.moveToNext()) {
                                    String rawId = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
                                    // A number that normalizes to null or empty is kept as "",
                                    // which shows no call panel when the row is selected.
                                    String number = PhoneHelper.normalizeNumber(phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                                    if (TextUtils.isEmpty(number)) {
                                        number = "";
                                    }
                                    ContactItem item = new ContactItem();
                                    long photoId = phoneCursor.getLong(phoneCursor.getColumnIndex(ContactsContract.Data.PHOTO_ID));
                                    item.contactId = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                                    item.name = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                                    item.contactRowId = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                                    item.phone = number;
                                    item.rawContactId = rawId;
                                    item.photoId = photoId;
                                    item.action = "";
                                    item.highlighted = false;
                                    item.checked = false;
                                    item.itemType = 0;
                                    contacts.add(item);
                                }
                                phoneCursor.close();
                            }
                        }
                    }
                }
                cursor.close();
                // The group header goes in only in list mode and only when the group section found
                // at least one phone row.
                if (contacts.size() > 0 && viewMode == 1) {
                    ContactItem item = new ContactItem();
                    item.name = getString(R.string.attentiontext);
                    item.itemType = 1;
                    contacts.add(0, item);
                    headerCount++;
                }
                // size marks where the group section ends, header included. It bounds the
                // de-duplication scan and is where the all-contacts header goes.
                size = contacts.size();
            } else {
                // With no group cursor the group section is empty, so nothing is de-duplicated and
                // no all-contacts header is added.
                size = 0;
            }
            selectClause = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
            if (searchKey.length() > 0) {
                selectClause = selectClause + " and (" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like '%" + likeKey + "%'";
                selectClause = selectClause + " or REPLACE(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ",' ','') LIKE '%" + likeKey + "%'";
                selectClause = selectClause + " or REPLACE(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ",'-','') LIKE '%" + likeKey + "%'";
                selectClause = selectClause + ")";
            }
            phoneCursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.Data.PHOTO_ID,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone._ID,
                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID},
                    selectClause,
                    null,
                    ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
            if (phoneCursor != null) {
                while (phoneCursor.moveToNext()) {
                    String rawId = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
                    boolean exists = false;
                    // Only the group section is scanned, so a raw contact listed there is left out
                    // of the second section. A raw contact with two numbers outside the group
                    // still appears twice.
                    for (int i = 0; i < size; i++) {
                        if (contacts.get(i).itemType != 1 && contacts.get(i).rawContactId.equals(rawId)) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        String number = PhoneHelper.normalizeNumber(phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                        if (TextUtils.isEmpty(number)) {
                            number = "";
                        }
                        ContactItem item = new ContactItem();
                        long photoId = phoneCursor.getLong(phoneCursor.getColumnIndex(ContactsContract.Data.PHOTO_ID));
                        item.contactId = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                        item.name = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        item.contactRowId = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                        item.rawContactId = rawId;
                        item.phone = number;
                        item.photoId = photoId;
                        item.action = "";
                        item.highlighted = false;
                        item.checked = false;
                        item.itemType = 0;
                        contacts.add(item);
                    }
                }
                phoneCursor.close();
                ContactItem item;
                if (viewMode == 1) {
                    // The all-contacts header goes at index size only when both sections have
                    // entries. Example: header plus 2 group rows gives size 3; with 5 more rows it
                    // lands at index 3, giving 9 entries and headerCount 2, so the title shows 7.
                    if (contacts.size() > size && size > 0) {
                        item = new ContactItem();
                        item.itemType = 1;
                        item.name = getString(R.string.allcontact);
                        contacts.add(size, item);
                        headerCount++;
                    }
                    listAdapter.notifyDataSetChanged();
                } else {
                    // The same blank entry is inserted twice at the front, giving two empty header
                    // cells before the contacts.
                    item = new ContactItem();
                    item.itemType = 1;
                    item.name = "";
                    contacts.add(0, item);
                    contacts.add(0, item);
                    headerCount += 2;
                    // Example: 5 contacts plus 2 blanks is 7, so one padding cell is added, giving
                    // 8 entries and headerCount 3; the title still shows 5.
                    if (contacts.size() % 2 > 0) {
                        // 网格项数为奇数时补一个无号码的空白格
                        item = new ContactItem();
                        item.itemType = 0;
                        item.name = " ";
                        item.phone = null;
                        item.photoId = 0;
                        contacts.add(item);
                        headerCount++;
                    }
                    gridAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
        }
        // The title count and the search bar are refreshed only without a search. With a search,
        // zero matches shows the nofind hint. This runs even after the catch above, so a partial
        // load still updates them.
        if ( searchKey.length() == 0) {
            titleText.setText((contacts.size() - ContactFragment.this.headerCount) + "位" + getString(R.string.book_text));
            searchLayout.setVisibility((contacts.size() - ContactFragment.this.headerCount) > 0 ? View.VISIBLE : View.GONE);
        } else {
            if ((contacts.size() - ContactFragment.this.headerCount) == 0) {
                hintText.setText(getString(R.string.nofind));
                hintText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Removes header entries left without contacts after a delete. When index 1 is a header, the
     * first two entries go and headerCount resets to 0; this covers the grid's two leading blanks,
     * and a list whose group section is now empty, e.g. [group header, all header, c1] becomes
     * [c1]. A trailing header is then dropped and headerCount is decreased, clamped at 0.
     */
    public final void removeHeaders() {
        if (contacts.size() >= 2 && contacts.get(1).itemType == 1) {
            contacts.remove(1);
            contacts.remove(0);
            headerCount = 0;
        }
        if (contacts.size() >= 1 && contacts.get(contacts.size() - 1).itemType == 1) {
            contacts.remove(contacts.size() - 1);
            headerCount--;
        }
        if (headerCount < 0) {
            headerCount = 0;
        }
    }

    /**
     * Shows the grid or the list and sets the controls each mode offers; grid mode hides the
     * select button's container and the add button. Both modes hide the panels, store the mode
     * under setup key 25, leave select mode and clear every flag. It does not reload; callers run
     * loadContacts themselves.
     */
    public final void switchViewMode(int mode) {
        if (mode != 1) {
            gridView.setVisibility(View.VISIBLE);
            selectButton.setVisibility(View.GONE);
            ((View) selectButton.getParent()).setVisibility(View.GONE);
            contactListView.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            showTypeButton.setImageResource(R.drawable.list1);
            searchLayout.setBackgroundResource(R.color.black);
        } else {
            gridView.setVisibility(View.GONE);
            selectButton.setVisibility(View.VISIBLE);
            ((View) selectButton.getParent()).setVisibility(View.VISIBLE);
            contactListView.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
            showTypeButton.setImageResource(R.drawable.list);
            searchLayout.setBackgroundResource(R.color.F1F1F1);
        }
        bottomLayout.setVisibility(View.GONE);
        callLayout.setVisibility(View.GONE);
        AppHelper.saveSetupValue(String.valueOf(mode), 25);
        selectMode = false;
        clearSelection();
    }

    public void onDestroy() {
        super.onDestroy();
        // Removes any queued reload so it cannot run after the views are gone.
        handler.removeCallbacks(searchRunnable);
        contacts.clear();
        speechHelper.stopIfSpeaking();
        System.gc();
    }

    public void onHiddenChanged(boolean isHidden) {
        super.onHiddenChanged(isHidden);
        // When the fragment is shown again, select mode and both panels are reset and a reload is
        // queued 10 ms later, so contacts changed elsewhere appear.
        if (!isHidden) {
            selectMode = false;
            setPanelVisible(false, 0);
            setPanelVisible(false, 1);
            handler.postDelayed(searchRunnable, 10L);
        }
    }

    /**
     * Speaks through the fragment's SpeechHelper unless setup key 36 equals "0".
     */
    public static void speak(ContactFragment fragment, String text, float speed) {
        if (!AppHelper.getSetupValue(36).equals("0")) {
            fragment.speechHelper.speak(text, speed);
        }
    }
}
