/*
 * Handles incoming GCM intents: for ordinary messages it takes JSON content from the "message" or
 * "default" extra and, when client features enable push, turns each new msgID into a notification.
 * While the app is in the foreground or PlaybackService is playing, it sends an event request with
 * the msgID instead of notifying. The last notified msgID is stored so that a repeated delivery is
 * skipped. The notification relaunches the app, carrying deep-link fields as a JSON string extra,
 * and the wake lock is released at the end of every intent.
 */
package com.sollavo.core.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.requests.RecordEventRequest;
import com.bralevio.v2.rc.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls
 * {@code GcmBroadcastReceiver.completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {

    private static final int NOTIFICATION_ID = 1;
    private static final String TAG = GcmIntentService.class.getSimpleName();

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        Log.d(TAG, "Message type received: " + messageType);

        if (extras != null && !extras.isEmpty()) { // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // NOOP
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // NOOP
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                handlePush(extras);
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void handlePush(Bundle extras) {

        String extrasStr = extras.toString();
        Log.d(TAG, "Received bundle: " + extrasStr);

        // "message" takes precedence and "default" is the fallback; if both are empty, the push is
        // dropped silently.
        String content = extras.getString("message");
        if (TextUtils.isEmpty(content)) {
            content = extras.getString("default");
        }

        if (!TextUtils.isEmpty(content)) {
            handleContent(content);
        }
    }

    /**
     * True when the app is in the foreground or PlaybackService exists and is playing.
     */
    private boolean shouldNotShowNotification(Context context) {
        return GcmRegisterUtils.checkAppInForeground(context)
                || (PlaybackService.getInstance() != null && PlaybackService.getInstance().isPlaying());
    }

    private void handleContent(String content) {
        try {
            ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
            if (clientFeatures != null && clientFeatures.isPushEnabled()) {
                Log.d(TAG, "enabled=" + clientFeatures.isPushEnabled());
                // Handle push here
                try {
                    JSONObject jsonObject = new JSONObject(content);

                    // optString yields an empty string for missing keys, so a push without msgID
                    // is compared as "".
                    String msgID = jsonObject.optString("msgID");
                    String title = jsonObject.optString("title");
                    String text = jsonObject.optString("text");
                    JSONObject deepJson = generateDeepObject(jsonObject); //to parse required data

                    String lastMsgID = PushUtils.getLastMessageId(this);
                    // Only notified IDs are stored. A suppressed message does not update the
                    // stored ID, so the same msgID arriving later with the app in the background
                    // still produces a notification.
                    if (!lastMsgID.equals(msgID)) {
                        if (shouldNotShowNotification(this)) {
                            Log.d(TAG, "GCM message ignored");
                            RecordEventRequest request = RecordEventRequest.newPushIdRequest(msgID, 1);
                            request.send();
                        } else {
                            // Show notification
                            showPushNotification(title, text, deepJson);
                            PushUtils.setLastMessageId(this, msgID);
                        }
                    } else {
                        Log.d(TAG, "Message repeat of: " + lastMsgID);
                    }
                } catch (Exception ex) {
                    Log.d(TAG, "EX: " + ex);
                }

            } else {
                // Reached when the client features are missing or push is disabled.
                boolean enabled = clientFeatures!= null && clientFeatures.isPushEnabled();
                Log.d(TAG, "enabled=" + enabled);
                Log.d(TAG, "User is null");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private JSONObject generateDeepObject(JSONObject jsonObject) throws JSONException {
        // "page" is always copied, as "" when absent; the other fields are copied only when
        // non-empty. For example {"page":"show","showid":"42","title":"x"} yields
        // {"page":"show","showid":"42"}.
        String deepPage = jsonObject.optString("page");
        String deepLink = jsonObject.optString("link");
        String deepClickUrl = jsonObject.optString("clickurl");
        String deepShowId = jsonObject.optString("showid");
        String deepSource = jsonObject.optString("source");
        JSONObject resultObject = new JSONObject();
        resultObject.put("page", deepPage);
        if (!TextUtils.isEmpty(deepLink)) {
            resultObject.put("link", deepLink);
        }

        if (!TextUtils.isEmpty(deepClickUrl)) {
            resultObject.put("clickurl", deepClickUrl);
        }
        if (!TextUtils.isEmpty(deepShowId)) {
            resultObject.put("showid", deepShowId);
        }
        if (!TextUtils.isEmpty(deepSource)) {
            resultObject.put("source", deepSource);
        }
        return resultObject;
    }

    /**
     * Put the message into a notification and post it
     * @param title notification title
     */
    public void showPushNotification(String title, String text, JSONObject obj) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = createPushNotification(title, text, obj);
        // NOTIFICATION_ID is fixed, so each new push replaces the previously posted notification.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    public Notification createPushNotification(String title, String text, JSONObject obj) {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.putExtra("com.sollavo.v2.activities.SplashActivity.NOTIFICATION_PARAMS", obj.toString());

        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and replaces its
        // extras with the latest deep-link JSON.
        PendingIntent intent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // BigTextStyle shows the full text when the notification is expanded; auto-cancel removes
        // it once tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(intent);

        return builder.build();
    }
}
