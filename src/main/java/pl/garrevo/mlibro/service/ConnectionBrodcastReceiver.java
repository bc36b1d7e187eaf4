package pl.garrevo.mlibro.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.AppLogger;

import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.sync.LoginHelper;

public class ConnectionBrodcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        AppLogger.setDebuggable("MLIBRO", true);

        boolean appRunning = AppConfig.isAppConfigured();
        AppLogger.info("MLIBRO", "SYNCHRO APP RUNNING: " + appRunning);

        boolean loggedIn = LoginHelper.isLoggedIn(context);
        AppLogger.info("MLIBRO", "SYNCHRO USER LOGGED: " + loggedIn);

        if (appRunning && loggedIn) {
            // Forced: the day's one unforced run is claimed at login even when that run
            // finds no connection, so unforced a regained connection sent nothing.
            ServiceLauncher.startSynchro(context, true, true);
        }
    }
}
