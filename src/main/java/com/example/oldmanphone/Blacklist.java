/*
 * Lists the phone numbers stored in the phoneblacklist table and lets the user remove them.
 * reloadBlacklist reads the numbers into listitems and refreshes the adapter, which looks up each
 * number's contact name lazily while drawing its row. A row's delete button stores its position in
 * removepos and opens a confirmation box; when that box returns, onActivityResult deletes the
 * number at removepos and reloads. issetchange records that a removal happened, so leaving through
 * the back key or the return button reports result code 1 to the caller.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.core.DatabaseHelper;
import app.core.PhoneHelper;

import java.util.ArrayList;

public class Blacklist extends Activity {  
    public TextView navigationtitle;
    public ListView listView;
    public ArrayList<BlacklistEntry> listitems = new ArrayList<BlacklistEntry>();
    /**
     * Row index awaiting confirmation of removal; -1 until a delete button is pressed.
     */
    public int removepos = -1;
    public BlacklistAdapter adapter;
    /**
     * Set once a number has been removed; decides whether leaving returns result 1.
     */
    public boolean issetchange = false;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	try
    	{
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 20000 with non-null data removes anything, and the position is checked
        // against the list size before use.
        if(resultCode==20000)
        {
			if(data!=null && removepos!=-1)
			{
				if(removepos < listitems.size())
				{		
					DatabaseHelper dbHelper = new DatabaseHelper();
					dbHelper.openDatabase();
					DatabaseHelper.database.execSQL("create table if not exists phoneblacklist(ID integer primary key,tel text)");
					// Deletion is by number, so every row holding this number is removed, not only
					// the one tapped; the table is created first so the delete has a table to run
					// against.
					DatabaseHelper.database.execSQL("delete from phoneblacklist where tel=?",new String [] {listitems.get(removepos).number});
					issetchange=true;
					reloadBlacklist();
					dbHelper.checkOpen();
				}	
			}
        }
    	}
    	catch(Exception ex)
    	{        		
    	}
	}
    

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {   
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {  	
      	  // With changes, the back key returns result 1 and consumes the event; otherwise default
      	  // handling applies.
      	  if(issetchange) 
      	  {
      		Intent intent = new Intent();
      	    setResult(1, intent);
      	    finish();
      	  }
      	  else
      	  return super.onKeyDown(keyCode, event);
      	  return true;
        } else {        	
        	return super.onKeyDown(keyCode, event);
        }
    }	
    
    public final void reloadBlacklist() {
    	listitems.clear();
		DatabaseHelper dbHelper = new DatabaseHelper();
		Cursor cursor= dbHelper.queryWithExec("create table if not exists phoneblacklist(ID integer primary key,tel text)", "select tel from phoneblacklist");
		// Reads the tel column row by row until the cursor passes the last row, and closes it
		// before the "N个" title and the list are updated.
		while(!cursor.isAfterLast()) {		
			BlacklistEntry li = new BlacklistEntry();
			// Entries start with a null name, so getView looks each one up again from contacts
			// after every reload.
			li.displayName = null;
			li.number=cursor.getString(0);	
			listitems.add(li);
			cursor.moveToNext();
		}
		cursor.close();
		dbHelper.checkOpen();
		navigationtitle.setText(String.valueOf(listitems.size())+"个"+getString(R.string.blacklist));
		adapter.notifyDataSetChanged();
	}

    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_blacklist);
        navigationtitle = findViewById(R.id.navigationTitle);

        ImageButton Btn=findViewById(R.id.returnbtn);
	    Btn.setOnClickListener(new View.OnClickListener() { 
	        @Override 
	        public void onClick(View v) {
	      	  if(issetchange) 
	    	  {
	    		Intent intent = new Intent();
	    	    setResult(1, intent);
	    	    finish();
	    	  }
	    	  else
	    	  finish();
	        } 
	      });   
	    listView= findViewById(R.id.listView1);
	    adapter=new BlacklistAdapter();
        listView.setAdapter(adapter);  
	    reloadBlacklist();
        
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	listitems.clear();
    }
    
    /**
     * number comes from the table; displayName stays null until looked up, then holds the contact
     * name, or an empty string when no contact matches.
     */
    public class BlacklistEntry {
        public String number;
        public String displayName;
    }

    public static class ViewHolder {
        public TextView nameView;
        public TextView numberView;
        public ImageButton btn;
    }
    
    public class BlacklistAdapter extends BaseAdapter implements View.OnClickListener {
    		public Cursor cursor = null;
            public LayoutInflater listContainer;//视图容器
            
            public BlacklistAdapter()
            {
            	listContainer = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            }
            
            @Override
            public int getCount() {
                return listitems.size();
            }

            @Override
            public Object getItem(int i) {
                // Returns the position itself rather than the entry.
                return i;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                ViewHolder vh;
                if (view == null) {
                    vh = new ViewHolder();

                	view =listContainer.inflate(R.layout.activity_blacklistitem, viewGroup, false);               	            	
                    vh.nameView = view.findViewById(R.id.textView1);
                    vh.numberView = view.findViewById(R.id.textView2);
                    vh.btn=view.findViewById(R.id.delbtn);
                    vh.btn.setOnClickListener(this);

                    view.setTag(vh);
                    
                } else {
                    vh = (ViewHolder) view.getTag();
                }

                // Rows are recycled, so the button's position tag must be reset on every call, not
                // only when a row is inflated.
                vh.btn.setTag(i);
               
                if(listitems.get(i).displayName==null)
                {
                    String [] projection={Phone.DISPLAY_NAME};
                    // Builds one REPLACE(data1,' ','') =? test per variant, joined with " or ", so
                    // stored numbers are compared with spaces stripped; two variants give two
                    // tests bound to those two strings.
                    String [] arguments=PhoneHelper.phoneVariants(listitems.get(i).number);
                    String selection="";
                    for(int n=0;n<arguments.length;n++)
                    {
                    	if(!selection.isEmpty()) selection=selection + " or ";
                    	selection=selection + " REPLACE(data1,' ','') =?";
                    }   
                    cursor=getContentResolver().query(Phone.CONTENT_URI, projection,selection, arguments, null);  
                    if(cursor!=null)
                    {
                    	// Only the first matching contact's name is kept.
                    	if(cursor.moveToNext())
                   	    {
                   		  listitems.get(i).displayName=cursor.getString( cursor.getColumnIndex(Phone.DISPLAY_NAME));
                   	    }
                    	cursor.close();
                    }
                }

                // An empty name records the miss so the contacts query is not repeated, and it
                // hides the name view.
                if(listitems.get(i).displayName==null) listitems.get(i).displayName="";
                vh.nameView.setVisibility( (listitems.get(i).displayName.equals(""))? View.GONE:View.VISIBLE);
                vh.nameView.setText(listitems.get(i).displayName);
                vh.numberView.setText(listitems.get(i).number);              

                return view;
            }
            
    		@Override
    		public void onClick(View v) {
    			// The position is read from the button's tag before the id check; the answer from
    			// the confirmation box arrives in onActivityResult.
    			removepos=Integer.parseInt(v.getTag().toString());
    			if(v.getId()==R.id.delbtn) {
    				PhoneHelper.startMessageBox(Blacklist.this, getString(R.string.MessageTitle),getString(R.string.removeblacklistmsg),getString(R.string.button_yes),getString(R.string.button_no),0, "",0);   									
    			}
    		}
    }

}
