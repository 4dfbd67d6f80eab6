package com.lorrobex.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.autoconnect.DeviceIdentity;
import com.lorrobex.autoconnect.RemoteLabelConnectionActivity;
import com.lorrobex.server.RemoteHttpServer;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The service class which provides remote server connection for the application.
 */
public class HttpServerService extends Service {

    private RemoteHttpServer server;

    private final IBinder binder = new LocalBinder();

    /**
     * The android notification manager
     */
    private NotificationManager notificationManager;
    /**
     * Notitication ID for the server status
     */
    public final int NOTIFICATION_STATUS_ID = 0;
    /**
     * Notitication ID for the remote credential requests
     */
    public final int NOTIFICATION_REQUEST_ID = 1;

    private Semaphore connectionPermit;

    private String credential;

    private boolean timedOut;

    /**
     * Display the notification related to server status
     *
     * @param message
     */
    private void showStatusNotification(String message) {
        Notification notify = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_evilock_white).setTicker(message)
                .setWhen(System.currentTimeMillis()).setContentTitle(message)
                .setContentText(message).build();

        notificationManager.notify(NOTIFICATION_STATUS_ID, notify);
    }

    /**
     * Start the http server
     */
    public void startServer() {
        try {
            server = new RemoteHttpServer(getApplicationContext(), this,
                    notificationManager);
            showStatusNotification(getResources().getString(
                    R.string.auto_connect_enable)); // notify the user that the
            // server is started
        } catch (Exception e) { // notify the user if the server failed to start
            Log.e(getClass().getSimpleName(), "Exception", e);
            showStatusNotification(getResources().getString(
                    R.string.auto_connect_fails));
        }
    }

    /**
     * Wait a given time for a credential request.
     *
     * @param timeOut the timeout in seconds
     */
    public void waitForCredential(int timeOut) {
        try {
            timedOut = false;
            connectionPermit.drainPermits(); // a credential given as an earlier request timed out is not this one's
            if (!connectionPermit.tryAcquire(timeOut, TimeUnit.SECONDS)) {
                timedOut = true;
            }
        } catch (InterruptedException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
        }
    }

    /**
     * Provide credential to a blocked thread.
     *
     * @param credential the credential
     */
    public void provideCredential(String credential) {
        if (!timedOut) {
            this.credential = credential;
            notificationManager.cancel(NOTIFICATION_REQUEST_ID); // before the next request shows its own
            connectionPermit.release();
        }
    }

    /**
     * Stop the HTTP server
     */
    public void stopServer() {
        try {
            if (server != null)
                server.stop();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
        }
    }

    /**
     * Display a notification if a new credential request is received
     *
     * @param label
     */
    public void showCredentialRequest(String label) {
        String message = getResources().getString(R.string.credential_request_msg) + " " + label;
        Intent intent = new Intent(this, RemoteLabelConnectionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("label", label);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT); // this request's label

        Notification notify = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_evilock_white_request)
                .setTicker(message).setPriority(Notification.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getResources().getString(R.string.credential_request)).setContentText(message)
                .setContentIntent(pIntent).setAutoCancel(true).build();

        notificationManager.notify(NOTIFICATION_REQUEST_ID, notify);
    }

    /**
     * Get the credential obtained from a remote server credential request
     *
     * @return the credential
     */
    public String getCredential() {
        return credential;
    }

    /**
     * Check if the service timed out with the last credential request
     *
     * @return true if the service timed out with the last credential request
     */
    public boolean isTimedOut() {
        return timedOut;
    }

    @Override
    public IBinder onBind(Intent intent) {
        startServer(); // Start the HTTP server on binding
        Log.d(getClass().getSimpleName(), "####### Http server started");
        return binder;
    }

    @Override
    public void onCreate() {
        this.notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Log.d(getClass().getSimpleName(), "####### Http server service running");
        DeviceIdentity.ensureUniqueId(getApplicationContext());
        connectionPermit = new Semaphore(0);
    }

    @Override
    public void onDestroy() {
        notificationManager.cancel(NOTIFICATION_STATUS_ID);
        Log.d(getClass().getSimpleName(),
                "####### Http server service is stopped");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopServer(); // Stop the HTTP server on unbinding
        Log.d(getClass().getSimpleName(), "####### Http server stopped");
        return super.onUnbind(intent);
    }

    /**
     * This binder leads to a method that will return the HTTP server service.
     */
    public class LocalBinder extends Binder {

        public HttpServerService getService() {
            return HttpServerService.this;
        }
    }
}
