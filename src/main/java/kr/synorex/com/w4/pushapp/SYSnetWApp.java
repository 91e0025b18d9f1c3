/*
 * Keeps the app-wide settings in GlobalSetupData's static fields, backed by the "Setup" preference
 * file. loadSetup fills them when the application is created, and saveSetup writes them all back.
 * MainActivity and SettingFragment call saveSetup directly after changing settings, so persistence
 * does not depend on onTerminate. When a key is absent, text values default to "", the port to 0
 * and the three flags to true.
 */
package kr.synorex.com.w4.pushapp;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import kr.synorex.com.w4.pushapp.util.GlobalSetupData;

public class SYSnetWApp extends Application {
    @Override
    public void onCreate() {
        // Loading in Application.onCreate fills the globals before any activity or service of the
        // app starts using them.
        loadSetup();
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        saveSetup();
        super.onTerminate();
    }

    public void loadSetup() {
        SharedPreferences pref = getSharedPreferences("Setup", Activity.MODE_PRIVATE);
        GlobalSetupData.ServerAddress = pref.getString("ServerAddress", "");
        GlobalSetupData.ServerPort = pref.getInt("ServerPort", 0);
        GlobalSetupData.ID = pref.getString("ID", "");
        GlobalSetupData.Password = pref.getString("Password", "");
        // All three notification flags default to on, so a first run has messages, vibration and
        // sound enabled.
        GlobalSetupData.IsNotiMessage = pref.getBoolean("IsNotiMessage", true);
        GlobalSetupData.IsVibration = pref.getBoolean("IsVibration", true);
        GlobalSetupData.IsSound = pref.getBoolean("IsSound", true);
        // MainActivity.onCreate overwrites this loaded value with the current Firebase token.
        GlobalSetupData.GCMRegID = pref.getString("GCMRegID", "");
    }

    public void saveSetup() {
        SharedPreferences pref = getSharedPreferences("Setup", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("ServerAddress", GlobalSetupData.ServerAddress);
        edit.putInt("ServerPort", GlobalSetupData.ServerPort);
        edit.putString("ID", GlobalSetupData.ID);
        edit.putString("Password", GlobalSetupData.Password);
        edit.putBoolean("IsNotiMessage", GlobalSetupData.IsNotiMessage);
        edit.putBoolean("IsVibration", GlobalSetupData.IsVibration);
        edit.putBoolean("IsSound", GlobalSetupData.IsSound);
        edit.putString("GCMRegID", GlobalSetupData.GCMRegID);
        // commit writes synchronously on the calling thread, so the values are on disk before the
        // caller goes on, for example before SettingFragment starts re-registration.
        edit.commit();
    }
}
