/*
 * Keeps a long-lived MQTT connection to the push broker and turns each arriving message into a
 * system notification. Other components drive it through startService intents built by
 * actionStart, actionStop and actionPing, which onStartCommand dispatches to start, stop,
 * keepAlive or reconnectIfNecessary. The blocking connect and disconnect calls run on one
 * HandlerThread, in the order they are posted. mStarted, mClient and the saved last-connection
 * time are shared between that thread and the main thread. While connected, a repeating alarm
 * sends ACTION_KEEPALIVE every five minutes.
 */
package com.dravivex.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.ui.SplashActivity;
import com.dravivex.util.Connectivity;
import com.dravivex.util.UncaughtExceptionHandler;

import java.util.Locale;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

public class PushService extends Service implements MqttCallback {
    private static final String PUSH_THREAD_NAME = "MMQ.DRAVIVEX[PushService]";
    /**
     * 1000 * 60 * 5 = 300000 ms, or five minutes. It is both the alarm period for keep-alive pings
     * and the minimum gap start() requires after the last connection attempt.
     */
    private static final long KEEP_ALIVE_INTERVAL = 1000 * 60 * 5;
    private static final String ACTION_STOP = "MMQ.DRAVIVEX.STOP";
    private static final String ACTION_START = "MMQ.DRAVIVEX.START";
    private static final String ACTION_KEEPALIVE = "MMQ.DRAVIVEX.KEEP_ALIVE";
    private static final String ACTION_RECONNECT = "MMQ.DRAVIVEX.RECONNECT";
    private static final byte[] KEEP_ALIVE_MESSAGE = new byte[]{0};
    private static final String TAG = "EBC-MMQ-Push";

    private static final String PUSH_DOMAIN = "mq.host.example";
    private static final String PUSH_URL_FORMAT="tcp://%s:%d";
    private static final int PUSH_PORT = 28283;

    private static String NOTIF_TITLE = "妈妈圈微报";
    /**
     * A static counter shared across service instances in the process. It supplies distinct
     * PendingIntent request codes and notification ids, so new pushes don't replace earlier ones.
     */
    private static int NOTIF_CONNECTED = 0;
    /**
     * Set true only after a connection succeeds and subscribes. start() won't connect while it is
     * true, and reconnectIfNecessary requires it to be true.
     */
    private boolean mStarted;
    private SharedPreferences mPrefs;
    private AlarmManager mAlarmManager;
    private MemoryPersistence mMemStore;
    private MqttClient mClient;
    private MqttTopic mKeepAliveTopic;
    private Handler mConnHandler;
    private NotificationManager mNotifMan;
    private ConnectionLog mLog;

    public PushService() {
    }

    public static void actionStart(Context ctx) {
        Intent i = new Intent(ctx, PushService.class);
        i.setAction(ACTION_START);
        ctx.startService(i);
    }

    public static void actionStop(Context ctx) {
        Intent i = new Intent(ctx, PushService.class);
        i.setAction(ACTION_STOP);
        ctx.startService(i);
    }

    public static void actionPing(Context ctx) {
        Intent i = new Intent(ctx, PushService.class);
        i.setAction(ACTION_KEEPALIVE);
        ctx.startService(i);
    }

    @Override public void onCreate() {
        super.onCreate();
        //  Setup uncaught exception handler
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));

        log("创建服务");
        // Create connection thread
        HandlerThread thread = new HandlerThread(PUSH_THREAD_NAME);
        thread.start();
        // mConnHandler must exist before handleCrashedService runs, because start() may post a
        // connection attempt onto it.
        mConnHandler = new Handler(thread.getLooper());
        mPrefs = getSharedPreferences(PushPreferences.PREF_PUSH_SERVICE, MODE_PRIVATE);
        mMemStore = new MemoryPersistence();

        mAlarmManager = (AlarmManager)this.getSystemService(ALARM_SERVICE);
        mNotifMan = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);

        // Handle service crashes
        handleCrashedService();
    }

    private void handleCrashedService() {
        // If the persisted started flag is still true when the service is created, any leftover
        // keep-alive alarm is cancelled before start() tries a new connection.
        if (wasStarted()) {
            log("处理服务异常中...");

            // Stop keep alive service
            stopKeepAlives();

            // Start service
            start();
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        String action = intent.getAction();

        if (action == null) {
            log("启动服务失败,可能是一个异常 Action:" + action);
            return START_REDELIVER_INTENT;
        }

        log("服务被启动,来源意图:" + intent);
        if (action.equals(ACTION_START)) {
            start();
        } else if (action.equals(ACTION_STOP)) {
            stop();
        } else if (action.equals(ACTION_KEEPALIVE)) {
            keepAlive();
        } else if (action.equals(ACTION_RECONNECT)) {
            if (Connectivity.isConnected(this))
                reconnectIfNecessary();
        }

        // START_REDELIVER_INTENT asks the system to recreate the service after it is killed and
        // deliver the last intent again, so a pending start or stop is not lost.
        return START_REDELIVER_INTENT;
    }

    private boolean wasStarted() {
        return mPrefs.getBoolean(PushPreferences.PUSH_SERVICE_STARTED, false);
    }

    private void setStarted(boolean started) {
        mPrefs.edit().putBoolean(PushPreferences.PUSH_SERVICE_STARTED, started).commit();
        mStarted = started;
    }

    private synchronized void start() {
        log("启动服务...");
        if (!mStarted) {
            // Any leftover alarm is cancelled first so it can't ping a connection that no longer
            // exists. Example: with the last attempt saved at time T, a call at T+200000 ms finds
            // 200000 > 300000 false and does nothing; a call at T+300001 ms connects.
            if (hasScheduledKeepAlives()) stopKeepAlives();
            // Do not allow new connection before kill current connection
            if (System.currentTimeMillis() - getLastConnection() > KEEP_ALIVE_INTERVAL) connect();
        }
    }

    private synchronized void stop() {
        // Do not allow two connections run in parallel
        if (mStarted && mClient != null) {
            // The disconnect is posted to the connection thread, so it runs after any connect
            // still pending there. The client, started flag and alarm are reset only once the
            // disconnect returns or fails.
            mConnHandler.post(new Runnable() {
                @Override public void run() {
                    try {
                        mClient.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mClient = null;
                    setStarted(false);
                    stopKeepAlives();
                }
            });
        }
    }

    private synchronized void connect() {

        log("正在连接...");
        // The device topic is also the MQTT client id and the subscribed topic. Without it there
        // is no identity to connect as, so the method returns and leaves mStarted unchanged.
        String topic = mPrefs.getString(PushPreferences.PUSH_TOPIC, null);
        if (topic == null) {
            log("设备id为空");
            return;
        }
        try {
            // Create connection spec
            String strDomain =
                    mPrefs.getString(PushPreferences.PUSH_DOMAIN, PUSH_DOMAIN);
            String url = String.format(Locale.US, PUSH_URL_FORMAT, strDomain, PUSH_PORT);
            mClient = new MqttClient(url, topic, mMemStore);
            // A new client means a new topic object, so the cached keep-alive topic is cleared and
            // sendKeepAlive looks it up again.
            mKeepAliveTopic = null;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        mConnHandler.post(new Runnable() {
            @Override public void run() {
                // Topic names are read again here on the connection thread. If the public key was
                // never saved, the second subscription goes to the literal topic pubnone.
                String[] topics = new String[] {
                        mPrefs.getString(PushPreferences.PUSH_TOPIC, "none"),
                        mPrefs.getString(PushPreferences.PUSH_PUBLIC_TOKEN, "pubnone")
                };
                final int[] qos = new int[] { 2, 2 };
                try {
                    MqttConnectOptions mOpts = new MqttConnectOptions();
                    // Do not clean session
                    mOpts.setCleanSession(false);
                    // With clean session off and a fixed client id, the broker keeps the
                    // subscriptions and queued QoS 1 and 2 messages between connections. The
                    // connect call blocks for up to 60 seconds.
                    mOpts.setConnectionTimeout(60);

                    // Try to connect
                    saveLastConnection();
                    // The attempt time is saved before connecting and again on failure, so start()
                    // waits a full five minutes after any attempt, successful or not.
                    mClient.connect(mOpts);
                    if (mClient != null && mClient.isConnected()) {
                        mClient.subscribe(topics, qos);
                        mClient.setCallback(PushService.this);
                        // Set started
                        mStarted = true;
                        log("连接成功");
                        // Start keep alives
                        startKeepAlives();
                    }
                } catch (Exception e) {
                    saveLastConnection();
                    e.printStackTrace();
                    mStarted = false;
                    stop();
                }
            }
        });
    }

    private void saveLastConnection() {
        mPrefs.edit().putLong(PushPreferences.PUSH_LAST_CONNECTION, System.currentTimeMillis()).commit();
    }

    private long getLastConnection() {
        return mPrefs.getLong(PushPreferences.PUSH_LAST_CONNECTION, 0);
    }

    /**
     * Schedules an RTC_WAKEUP repeating alarm whose first ping comes five minutes from now. Its
     * intent matches the ones built in stopKeepAlives and hasScheduledKeepAlives (same class,
     * action and request code 0), which is how those find this alarm.
     */
    private void startKeepAlives() {
        Intent i = new Intent();
        i.setClass(this, PushService.class);
        i.setAction(ACTION_KEEPALIVE);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                + KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL, pi);
    }

    private void stopKeepAlives() {
        Intent i = new Intent();
        i.setClass(this, PushService.class);
        i.setAction(ACTION_KEEPALIVE);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        mAlarmManager.cancel(pi);
    }

    /**
     * Does nothing without a network. A MqttConnectivityException means the client is absent or
     * disconnected and leads to a reconnect attempt; any other publish failure stops the
     * connection.
     */
    private synchronized void keepAlive() {

        if (Connectivity.isConnected(this)) {
            try {
                sendKeepAlive();
            } catch (MqttConnectivityException ex) {
                ex.printStackTrace();
                reconnectIfNecessary();
            } catch (Exception ex) {
                ex.printStackTrace();
                stop();
            }
        }
    }

    private synchronized void reconnectIfNecessary() {
        if (mStarted && mClient == null) connect();
    }

    private boolean isConnected() {
        if (mStarted && mClient != null && !mClient.isConnected()) {
            log("本地存储标识已连接,但推送服务没有连接成功.");
        }
        return mClient != null && mStarted && mClient.isConnected();
    }

    private synchronized MqttDeliveryToken sendKeepAlive()
            throws MqttConnectivityException, MqttPersistenceException, MqttException {
        if (!isConnected()) throw new MqttConnectivityException();

        // Create topic if did not exist
        if (mKeepAliveTopic == null) {
            String topic = mPrefs.getString(PushPreferences.PUSH_TOPIC, null);
            mKeepAliveTopic = mClient.getTopic(topic);
        }

        // Publish to keep alive topic
        MqttMessage message = new MqttMessage(KEEP_ALIVE_MESSAGE);
        return mKeepAliveTopic.publish(message);
    }

    private synchronized boolean hasScheduledKeepAlives() {
        Intent i = new Intent();
        i.setClass(this, PushService.class);
        i.setAction(ACTION_KEEPALIVE);
        PendingIntent pi = PendingIntent.getService(this, 0, i,
                PendingIntent.FLAG_NO_CREATE);
        // FLAG_NO_CREATE makes getService return null instead of creating a PendingIntent when
        // none matches. A non-null result therefore means the keep-alive intent is still
        // registered.
        return pi != null;
    }

    @Override public void onDestroy() {
        log("服务销毁,当前服务状态为:" + mStarted);
        // Only a started service has a connection to close. stop() posts the disconnect to the
        // connection thread, so it may run after onDestroy returns.
        if (mStarted) {
            stop();
        }
        try {
            if (mLog != null) mLog.close();
        } catch (Exception ex) {
        }
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    private void log(String message) {
        log(message, null);
    }

    // Logging is disabled
    private void log(String message, Throwable e) {
    }

    /**
     * 失去MQTT连接后的处理
     * 1,先停止心跳的定时器
     * 2,检查网络状态,如果有连接状态下才连接
     */
    @Override public void connectionLost(Throwable cause) {
        // Stop keep alives
        stopKeepAlives();
        // Null client
        mClient = null;
        // mClient must be cleared before this check, because reconnectIfNecessary reconnects only
        // when the service is still marked started and has no client.
        if (Connectivity.isConnected(this)) {
            reconnectIfNecessary();
        }
    }

    @Override public void deliveryComplete(IMqttDeliveryToken deliveryToken) {

    }

    @Override public void messageArrived(String topic, MqttMessage message) throws Exception {
        // The payload is decoded with the platform default charset and then parsed. A malformed
        // payload, or one with no message text, yields null, which showNotification ignores.
        String data = new String(message.getPayload());
        showNotification(parser(data));
    }

    /**
     * 显示通知
     */
    private void showNotification(PushMessage msg) {
        if (msg != null) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setAction("ACTION.MMQ.PUSH");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("push", msg);
            // Each notification takes a fresh request code, so FLAG_UPDATE_CURRENT cannot
            // overwrite the push extra in an earlier notification's pending intent.
            PendingIntent pi = PendingIntent.getActivity(this, NOTIF_CONNECTED++, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            //用NotificationCompat.Builder构造Notification 兼容以前版本
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setAutoCancel(true);
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
            //设置显示的时间
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setSmallIcon(R.drawable.icon_push);
            //设置通知的标题
            mBuilder.setContentTitle(NOTIF_TITLE);
            //设置通知的内容
            mBuilder.setContentText(msg.getMessage());
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(msg.getMessage());
            mBuilder.setStyle(bigTextStyle);
            //绑定点击后的意图
            mBuilder.setContentIntent(pi);
            //创建通知
            mNotifMan.notify(NOTIF_CONNECTED++, mBuilder.build());
        }
    }

    /**
     * 解析推送消息的
     */
    private PushMessage parser(String msg) {
        PushMessage push = new PushMessage();
        String strMessage = null;
        try {
            JSONObject jo = new JSONObject(msg);
            // Every field is optional: a JSON null or a missing key leaves the PushMessage default
            // for that field. getInt and getBoolean throw on values of the wrong type, and any
            // exception discards the whole message.
            if (!jo.isNull("message")) {
                strMessage = jo.getString("message");
                push.setMessage(strMessage);
            }

            if (!jo.isNull("uxid")) {
                push.setUxid(jo.getInt("uxid"));
            }

            if (!jo.isNull("ref")) {
                push.setRef(jo.getInt("ref"));
            }
            if (!jo.isNull("url")) {
                push.setUrl(jo.getString("url"));
            }

            if (!jo.isNull("appupdate")) {
                push.setCheckApp(jo.getBoolean("appupdate"));
            }
        } catch (Exception e) {
            return null;
        }

        // A push with no text is dropped even if it parsed. For example, {"uxid":1,"ref":5}
        // returns null because message is missing.
        if (TextUtils.isEmpty(strMessage)) {
            push = null;
        }
        return push;
    }

    private class MqttConnectivityException extends Exception {

        private static final long serialVersionUID = -7385866796799469420L;
    }
}
