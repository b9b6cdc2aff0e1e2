package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.core.AppHelper;
import app.core.CoordinateConverter;
import app.core.DatabaseHelper;
import app.core.DesktopFragment;
import app.core.LocationHelper;

/** My location (desktop tile 我的位置 → myLocation), location requests by SMS (SmsReceiver, MyReceiver's timeout) and LocationSetup. */
@Config(shadows = LocationTest.PlaceGeocoder.class)
public class LocationTest extends AppTestBase {

    /** Robolectric's Geocoder keeps its answer per instance and the app makes a new one per fix: this one answers every instance. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        static List<Address> places = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return places;
        }
    }

    private static ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /** The address Geocoder gives for any place. */
    private static void geocodesTo(String line) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, line);
        PlaceGeocoder.places = Collections.singletonList(address);
    }

    /** A GPS fix as the system reports it. */
    private static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void locateMarksTheFixStoresItAndSwitchesTheMapType() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        geocodesTo("北京市东城区东长安街");
        DatabaseHelper db = new DatabaseHelper();
        db.openDatabase();
        DatabaseHelper.database.execSQL("create table if not exists location(ID integer primary key,Latitude double,Longitude double,locationtime text,Accuracy float,locationname text,address text)");
        DatabaseHelper.database.execSQL("insert into location (Latitude,Longitude,locationtime,Accuracy,locationname,address) values (31.23,121.47,'',30,'','')");
        db.checkOpen();
        AppHelper.saveSetupValue("1", 31);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView tiles = ((DesktopFragment) main.getSupportFragmentManager().getFragments().get(0)).gridView;
        tiles.performItemClick(null, 2, 2);
        Intent open = shadowOf(main).getNextStartedActivity();
        myLocation loc = Robolectric.buildActivity(myLocation.class, open).setup().get();
        // the stored place, while the fix is on its way
        assertEquals(new LatLng(31.23, 121.47), loc.aMap.getCameraTarget());
        assertEquals(View.VISIBLE, loc.frameLayout.getVisibility());
        assertEquals(View.GONE, ((View) loc.locationButton.getParent()).getVisibility()); // 按钮连同它的文字

        locationManager().simulateLocation(fix(39.9, 116.4, 25f));
        shadowOf(Looper.getMainLooper()).idle();
        LatLng shown = CoordinateConverter.wgs84ToGcj02(new LatLng(39.9, 116.4));
        assertEquals(shown, loc.aMap.getCameraTarget());
        assertEquals(17f, loc.aMap.getCameraZoom(), 0f);
        assertEquals(1, loc.aMap.getMarkers().size());
        assertEquals(shown, loc.aMap.getCircles().get(0).getOptions().getCenter());
        assertEquals(50.0, loc.aMap.getCircles().get(0).getOptions().getRadius(), 0.0);
        String text = loc.addressText.getText().toString();
        assertTrue(text, text.matches(" ?\\d\\d:\\d\\d 北京市东城区东长安街  精度25.0米"));
        assertEquals(View.VISIBLE, loc.locationButton.getVisibility());
        assertEquals(View.VISIBLE, ((View) loc.locationButton.getParent()).getVisibility());
        new DatabaseHelper().openDatabase();
        Cursor row = DatabaseHelper.database.rawQuery("select Latitude,Longitude,Accuracy,address from location", null);
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getCount());
        assertEquals(shown.latitude, row.getDouble(0), 1e-9);
        assertEquals(25f, row.getFloat(2), 0f);
        assertEquals("北京市东城区东长安街", row.getString(3));
        row.close();

        loc.setButton.performClick();
        assertEquals(AMap.MAP_TYPE_SATELLITE, loc.aMap.getMapType());
        loc.setButton.performClick();
        assertEquals(AMap.MAP_TYPE_NORMAL, loc.aMap.getMapType());

        // location service off: the locate button says so
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        loc.locationButton.performClick();
        assertEquals(loc.getString(R.string.location_fail) + "," + loc.getString(R.string.nolocation),
                loc.addressText.getText().toString());
    }

    @Test
    public void smsRequestsAreAnsweredFromAllowedNumbersLoggedFromOthersAndFailAfterThreeMinutes() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        geocodesTo("上海市黄浦区");
        DatabaseHelper db = new DatabaseHelper();
        db.openDatabase();
        DatabaseHelper.database.execSQL("create table if not exists locationmenber(ID integer primary key,phoneNumber text)");
        DatabaseHelper.database.execSQL("insert into locationmenber (phoneNumber) values ('138 0013 8000')");
        db.checkOpen();
        Context app = RuntimeEnvironment.getApplication();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

        SmsTest.receiveSms("13800138000", "请发我定位");
        assertTrue(LocationHelper.requesting);
        locationManager().simulateLocation(fix(31.23, 121.47, 30f));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSmsManager.TextMultipartParams answer = sms.getLastSentMultipartTextMessageParams();
        assertEquals("13800138000", answer.getDestinationAddress());
        String text = String.join("", answer.getParts());
        assertTrue(text, text.startsWith(app.getString(R.string.app_name) + "的位置：上海市黄浦区 http://m.amap.com/?q="));
        assertTrue(text, text.endsWith(" 精度30.0米"));

        // another number: refused and logged as a system message (Information shows it with locationfeifa)
        SmsTest.receiveSms("13900139000", "定位");
        assertFalse(LocationHelper.requesting);
        Cursor logged = DatabaseHelper.database.rawQuery("select infotype,txt from information", null);
        assertTrue(logged.moveToFirst());
        assertEquals("2", logged.getString(0));
        assertEquals("13900139000", logged.getString(1));
        logged.close();

        // no fix within three minutes: the minute tick of the phone service answers with the failure
        Robolectric.buildService(phoneService.class).create();
        SmsTest.receiveSms("13800138000", "定位");
        LocationHelper.requestTime -= 180000L; // three minutes pass (the app reads System.currentTimeMillis)
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.app_name) + app.getString(R.string.locationfail2),
                sms.getLastSentTextMessageParams().getText());
        assertEquals("13800138000", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertFalse(LocationHelper.requesting);
    }

    private static int members(String number) {
        Cursor c = new DatabaseHelper().queryWithArgs("create table if not exists locationmenber(ID integer primary key,phoneNumber text)",
                "select id from locationmenber where phoneNumber=?", new String[]{number});
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void locationSetupAddsAndRemovesAllowedNumbers() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactsTest.addContact("张三", "13800138000");
        ContactsTest.addContact("李四", "13900139000");
        setting st = Robolectric.buildActivity(setting.class).setup().get();
        st.listView.performItemClick(null, 8, 8);
        Intent open = shadowOf(st).getNextStartedActivity();
        LocationSetup ls = Robolectric.buildActivity(LocationSetup.class, open).setup().get();
        assertEquals(View.GONE, ls.smsText.getVisibility());
        assertEquals(2, ls.contacts.size());
        int li = ls.contacts.get(0).phone.equals("13900139000") ? 0 : 1;
        ls.adapter.getView(li, null, ls.contactList).findViewById(R.id.CheckBox1).performClick();
        assertEquals(1, members("13900139000"));
        assertEquals(0, members("13800138000"));

        // opened again: the allowed contact comes first, ticked; unticking removes it
        ls = Robolectric.buildActivity(LocationSetup.class, open).setup().get();
        assertEquals("13900139000", ls.contacts.get(0).phone);
        CheckBox box = ls.adapter.getView(0, null, ls.contactList).findViewById(R.id.CheckBox1);
        assertTrue(box.isChecked());
        box.performClick();
        assertEquals(0, members("13900139000"));
    }
}
