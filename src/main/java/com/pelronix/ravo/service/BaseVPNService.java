/*
 * Runs a foreground VPN service that times the active connection, publishes elapsed time and
 * traffic counts through static fields on AdSwitch, and ends the tunnel after a configured number
 * of minutes. A receiver registered in onCreate drives it: an update broadcast with type 0 starts
 * or restarts the per-second CountDownTimer, the stop broadcast cancels it, and the alarm
 * scheduled by startTask calls stopConnect. Each tick rebuilds the time strings and traffic
 * deltas, broadcasts "connect_time_broadcast" to this app, and calls stopConnect itself once the
 * "auto_disconnect_time" setting is reached, so the limit is checked both by the tick and by the
 * alarm. stopConnect picks the OpenVPN or strongSwan path from App.vpnMode, resets the shared
 * counters and stops the service.
 */
package com.pelronix.ravo.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.Nullable;

import com.pelronix.ravo.App;
import com.pelronix.ravo.app.R;
import com.pelronix.ravo.ui.fragment.HomeFragment;
import com.blankj.utilcode.util.LogUtils;
import com.tencent.mmkv.MMKV;

import de.blinkt.openvpn.core.OpenVPNService;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.strongswan.android.logic.CharonVpnService;

import unnamed.AdPolicy;
import unnamed.AdSwitch;

public class BaseVPNService extends VpnService {

    /** Broadcast that starts the connection timer */
    public static final String UPDATE_CONNECT_INFO_BROADCAST = "update_connect_info_broadcast";
    /**
     * Extra read by the receiver; only the value 0, which is also the default when the extra is
     * absent, starts the timer, and any other value is ignored.
     */
    public static final String UPDATE_CONNECT_TYPE = "connect_type";
    /** Broadcast that stops the connection timer */
    public static final String CONNECT_STOP = "connect_stop";
    /**
     * Registered in onCreate and unregistered in onDestroy or exit.
     */
    private MsgReceiver msgReceiver;
    /**
     * Elapsed connection time in milliseconds, advanced by 1000 on each tick and reset to 0 on
     * restart, on the stop broadcast and on destroy.
     */
    public long long_milli_seconds = 0;
    /**
     * Null means no timer is running; StartTimer and the receiver use this null check to decide
     * whether there is a timer to cancel.
     */
    public CountDownTimer connectionTimer;

    private TrafficStats trafficStats;

    /**
     * The receiver listens for this action, and startTask schedules an alarm broadcast with it. Its
     * arrival calls stopConnect.
     */
    public static final String ALARM_WAKE_ACTION = "com.tamingtask.taming" + ".ALARM_WAKE_ACTION";

    /**
     * StartTimer
     */
    private void StartTimer() {
        // Exceptions are printed and swallowed, so a failure here leaves the connection without a
        // running timer.
        try {
            // When a timer already exists, a start broadcast cancels it, zeroes the counters and
            // starts a new timer through the branch below.
            if (connectionTimer != null) {
                connectionTimer.cancel();
                long_milli_seconds = 0;
                AdSwitch.txStart = 0;
                AdSwitch.rxStart = 0;
                connectionTimer = null;
                // The recursion goes only one level deep, because connectionTimer is null by now
                // and the call lands in the else branch.
                StartTimer();
            } else {
                // Cleared first so a stop flag left over from an earlier connection does not
                // cancel the new timer on its first tick.
                AdSwitch.stopRequested = false;
                // Traffic counters at the moment the connection was established
                AdSwitch.rxStart = TrafficStats.getTotalRxBytes();
                AdSwitch.txStart = TrafficStats.getTotalTxBytes();


                // Schedules the disconnect alarm before counting starts; startTask cancels any
                // alarm set earlier with the same intent.
                startTask();
                // Runs for 24 hours at one tick per second; onFinish is empty, so after that the
                // counters simply stop updating.
                connectionTimer = new CountDownTimer(24 * 60 * 60 * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // The flag lets other code end the counting without holding a reference to
                        // this timer.
                        if (AdSwitch.stopRequested) {
                            cancel();
                            return;
                        }

                        long_milli_seconds += 1000;

                        // Hours wrap at 24. For 3725000 ms: hours 3725000/3600000 = 1 gives "01",
                        // minutes 62 % 60 = 2 gives "02", giving "01:02:05" with the seconds
                        // below.
                        String hour_string = String.format(Locale.ENGLISH, getString(R.string.string_of_two_number), (long_milli_seconds / 3600000L) % 24) + ":";
                        String min_string = String.format(Locale.ENGLISH, getString(R.string.string_of_two_number), TimeUnit.MILLISECONDS.toMinutes(long_milli_seconds) % 60) + ":";
                        // Seconds are total seconds minus the seconds in whole minutes, the same
                        // as seconds modulo 60: 3725 - 3720 = 5.
                        String seconds_string = String.format(Locale.ENGLISH, getString(R.string.string_of_two_number), TimeUnit.MILLISECONDS.toSeconds(long_milli_seconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(long_milli_seconds)));

                        AdSwitch.timeText =  hour_string + min_string + seconds_string;
                        // The same three values formatted with unit letters, so 3725000 ms becomes
                        // "01h 02m 05s".
                        AdSwitch.durationText =
                                String.format(Locale.ENGLISH, getString(R.string.string_of_two_number), (long_milli_seconds / 3600000L) % 24) + "h " +
                                        String.format(Locale.ENGLISH, getString(R.string.string_of_two_number), TimeUnit.MILLISECONDS.toMinutes(long_milli_seconds) % 60) + "m " +
                                        String.format(Locale.ENGLISH, getString(R.string.string_of_two_number), TimeUnit.MILLISECONDS.toSeconds(long_milli_seconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(long_milli_seconds))) + "s";

                        AdSwitch.elapsedMillis = long_milli_seconds;

                        // The setting is read on every tick, so a change applies to the current
                        // connection within a second; it defaults to 5 minutes when unset.
                        MMKV kv = MMKV.mmkvWithID("vpn_settings");
                        int disconnectTime = kv.decodeInt("auto_disconnect_time", 5);

                        // TrafficStats totals count since boot for the whole device, so the deltas
                        // against the values captured at start give traffic for this connection
                        // only.
                        AdSwitch.rxDelta = TrafficStats.getTotalRxBytes() - AdSwitch.rxStart;
                        AdSwitch.txDelta = TrafficStats.getTotalTxBytes() - AdSwitch.txStart;

                        Intent tickIntent = new Intent("connect_time_broadcast");
                        // Setting the package limits delivery to this app's own receivers.
                        tickIntent.setPackage(getPackageName());
                        sendBroadcast(tickIntent);

                        // With the default of 5 the threshold is 5 * 60 * 1000 = 300000 ms,
                        // reached on the 300th tick.
                        if (AdSwitch.elapsedMillis >= disconnectTime * 60 * 1000) {
                            stopConnect();
                        }
                    }

                    @Override
                    public void onFinish() {

                    }
                };
                connectionTimer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the home fragment to update (broadcast_type 1), clears the App flags, disconnects by
     * the protocol in use, zeroes the shared counters and stops the service.
     */
    private void stopConnect() {
        Intent intent = new Intent("home_fragment_broadcast");
        intent.putExtra("broadcast_type", 1);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        App.connectOnStart = false;
        App.adsLoaded = false;
        // AUTO goes through the OpenVPN path; every other mode is treated as strongSwan.
        if (App.vpnMode == AdSwitch.ServerType.AUTO || App.vpnMode == AdSwitch.ServerType.OPENVPN || App.vpnMode == AdSwitch.ServerType.OPENVPNTCP) {
            try {
                OpenVPNService.Z5();
                if (HomeFragment.timeOutTimer != null) {
                    HomeFragment.timeOutTimer.cancel();
                }
                App.debugMode = false;
                if (connectionTimer != null) {
                    connectionTimer.cancel();
                }
                App.vpnState = AdSwitch.ConnectionState.DISCONNECTED;
            } catch (RemoteException e) {
                e.printStackTrace();
                App.debugMode = false;
                App.vpnState = AdSwitch.ConnectionState.DISCONNECTED;
                if (HomeFragment.timeOutTimer != null) {
                    HomeFragment.timeOutTimer.cancel();
                }
            }
        } else {
            try {
                Context context = getApplicationContext();
                // An explicit intent with the DISCONNECT action asks the strongSwan service to
                // drop its tunnel.
                Intent disconnectIntent = new Intent(context, CharonVpnService.class);
                disconnectIntent.setPackage(getPackageName());
                disconnectIntent.setAction("org.strongswan.android.CharonVpnService.DISCONNECT");
                context.startService(disconnectIntent);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs whether the disconnect request succeeded or threw, so the home fragment
                // gets a second broadcast_type 1 message after the request.
                intent = new Intent("home_fragment_broadcast");
                intent.putExtra("broadcast_type", 1);
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
        }
        // Resets the shared display values so screens reading AdSwitch show zero after the
        // disconnect.
        AdSwitch.timeText =  "00:00:00";
        AdSwitch.durationText = "00:00:00";
        AdSwitch.elapsedMillis = 0;

        try {
            // stopService targets the VpnService class by name, and stopSelf then ends this
            // instance.
            App.appContext.stopService(new Intent(App.appContext, VpnService.class));
            stopSelf();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only unregisters the receiver and leaves the timer alone; the exception thrown when the
     * receiver is not registered is caught.
     */
    public void exit() {
        try {
            if (msgReceiver != null) {
                this.unregisterReceiver(msgReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind to the service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On Android O and later the service moves to the foreground with notification id 10001,
        // built by AdPolicy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = AdPolicy.buildNotification(this, getString(R.string.string_notification_tap_to_app), "");
            startForeground(10001, notification);
        }

        msgReceiver = new MsgReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATE_CONNECT_INFO_BROADCAST);
        filter.addAction(CONNECT_STOP);
        filter.addAction(ALARM_WAKE_ACTION);
        // On API 33 and later the receiver is registered as not exported, so only broadcasts from
        // this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(msgReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(msgReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (msgReceiver != null) {
                unregisterReceiver(msgReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stops the ticks so they do not keep running after the service is gone.
        if (connectionTimer != null) {
            connectionTimer.cancel();
            connectionTimer = null;
            long_milli_seconds = 0;
        }
        super.onDestroy();
    }

    /**
     * Reads the same disconnect setting as the tick and sets one wake-up alarm that broadcasts
     * ALARM_WAKE_ACTION after that many minutes.
     */
    public void startTask() {

        MMKV kv = MMKV.mmkvWithID("vpn_settings");
        int disconnectTime = kv.decodeInt("auto_disconnect_time", 5);
        Intent intent = new Intent();
        intent.setAction(ALARM_WAKE_ACTION);
        PendingIntent pendingIntent = null;
        // Request code 0 and the same action give a matching PendingIntent on every call, which is
        // what lets the cancel below remove the earlier alarm.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            pendingIntent = PendingIntent.getBroadcast(App.appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingIntent = PendingIntent.getBroadcast(App.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        AlarmManager am = (AlarmManager) App.appContext.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first means a timer restart leaves only one pending alarm.
        am.cancel(pendingIntent);
        // Alarm fires once the auto-disconnect time has passed
        Calendar ca = Calendar.getInstance();
        // Wall-clock time plus the limit: with 5 minutes this adds 300000 ms to the current time.
        long time = ca.getTimeInMillis()+disconnectTime*60*1000;
        LogUtils.i("TIME-TASK", "时间:"+time);
        // From M the alarm may fire during Doze; KitKat to L use an exact alarm, and older
        // versions use the inexact set.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP,time,pendingIntent);
        }else{
            am.set(AlarmManager.RTC_WAKEUP,time,pendingIntent);
        }
        LogUtils.i("TIME-TASK", "start:FINISH");
    }

    /**
     * Receives timer start/stop and alarm broadcasts.
     */
    public class MsgReceiver extends BroadcastReceiver {

        @Override

        public void onReceive(Context context, Intent intent) {
            // Dispatches on the action; the filter in onCreate admits only the three actions
            // defined above.
            if (CONNECT_STOP.equals(intent.getAction())) {
                if (connectionTimer != null) {
                    connectionTimer.cancel();
                    long_milli_seconds = 0;
                    connectionTimer = null;
                }
            } else if (ALARM_WAKE_ACTION.equals(intent.getAction())) {
                StringBuilder str = new StringBuilder();
                str.append("--Action:").append(intent.getAction());
                stopConnect();
            } else {
                // Only the update broadcast reaches this branch.
                int timerType = intent.getIntExtra(UPDATE_CONNECT_TYPE, 0);
                if (timerType == 0) {
                    StartTimer();
                }
            }
        }
    }
}
