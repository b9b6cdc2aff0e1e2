package com.example.oldmanphone;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSmsManager;

import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.android.providers.contacts.CallLogProvider;
import com.android.providers.contacts.ContactsProvider2;
import com.android.providers.telephony.SmsProvider;

import app.core.AdManager;
import app.core.AppConfig;
import app.core.AppHelper;
import app.core.DatabaseHelper;
import app.core.LocationHelper;
import app.core.PhoneHelper;
import app.core.PlayStartStore;
import app.core.SpeechHelper;

/** Resets the app's static state: Robolectric keeps statics between tests of one class loader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.SimSmsManager.class)
public abstract class AppTestBase {

    /**
     * Robolectric has no SMS system service (isms), which SmsManager.getDefault().divideMessage asks for the
     * subscription: here the SIM is subscription 1. Set for every test, since getDefault() is one instance for all.
     */
    @Implements(SmsManager.class)
    public static class SimSmsManager extends ShadowSmsManager {
        @Implementation
        protected int getSubscriptionId() {
            return 1;
        }
    }

    @Before
    public void resetStatics() {
        if (DatabaseHelper.database != null) {
            DatabaseHelper.database.close();
        }
        DatabaseHelper.database = null;
        DatabaseHelper.dbPath = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        PhoneHelper.currentActivity = null;
        PhoneHelper.messageListener = null;
        AppConfig.busy = false;
        AppConfig.settingChanged = false;
        AppConfig.ttsReady = false;
        SpeechHelper.tts = null;
        SpeechHelper.sContent = "";
        AppConfig.backgroundPending = 0;
        AppConfig.skipResume = false;
        AppConfig.downloading = false;
        AppConfig.unreadCount = 0;
        AppConfig.newSmsCount = 0;
        PlayStartStore.recorder = null;
        PlayStartStore.recording = false;
        PlayStartStore.player = null;
        PlayStartStore.playing = false;
        PlayStartStore.tryCount = 0;
        PlayStartStore.minTries = 0;
        AppConfig.latestVersion = "";
        AppConfig.apkPath = "";
        AppConfig.uploadText = "";
        AppConfig.uploadFlag = "";
        AppConfig.uploadDone = false;
        AppConfig.taskRunning = false;
        AdManager.adListener = null;
        AdManager.statusListener = null;
        AppHelper.downloadTask = null;
        News.gettype = 0;
        News.sortid = 0;
        News.minid = 0;
        News.maxid = 0;
        AppConfig.overlayState = 0;
        AppConfig.appInFront = false;
        MyReceiver.windowManager = null;
        MyReceiver.wManager_topnull = null;
        MyReceiver.InfoView = null;
        MyReceiver.answerView = null;
        MyReceiver.lockView = null;
        MyReceiver.view_topnull = null;
        MyReceiver.adView = null;
        MyReceiver.infoParams = null;
        MyReceiver.answerParams = null;
        MyReceiver.lockParams = null;
        MyReceiver.params_topnull = null;
        MyReceiver.adclicked = false;
        MyReceiver.lasthour = -1;
        MyReceiver.lastdayofmonth = -1;
        MyReceiver.batterystatus = 0;
        MyReceiver.lastcallstate = android.telephony.TelephonyManager.CALL_STATE_IDLE;
        MyReceiver.inCall = false;
        MyReceiver.screenOff = false;
        MyReceiver.screenOffIdle = false;
        LocationHelper.requesting = false;
        LocationHelper.cancelling = false;
        LocationHelper.requestTime = 0;
        LocationHelper.locationManager = null;
        LocationHelper.callbacks.clear();
        SmsReceiver.listener = null;
        ShadowSmsManager sms = Shadow.extract(SmsManager.getDefault());
        sms.clearLastSentTextMessageParams();
        sms.clearLastSentMultipartTextMessageParams();
        // The Contacts, CallLog and SMS provider stand-ins (stubs/providers), empty for each test
        Robolectric.setupContentProvider(ContactsProvider2.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(SmsProvider.class, Telephony.Sms.CONTENT_URI.getAuthority());
    }
}
