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
            ServiceLauncher.startSynchro(context, false, true);
        }
    }
}
