package pl.garrevo.mlibro;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import norretix.exception.NorretixException;
import common.android.lib.server.LocalHttpServer;
import pl.garrevo.mlibro.service.ConnectionBrodcastReceiver;

public class MlibroApplication extends Application {

    @Override public void onCreate() {
		super.onCreate();
		AppConfig.initDirectories(this);
		// Registered here, as a receiver declared in the manifest no longer gets this broadcast
		// from Android 7 on; a regained connection starts a synchronization.
		registerReceiver(new ConnectionBrodcastReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		if (AppConfig.isLocalHttpServerEnabled()) {
			try {
				LocalHttpServer server = new LocalHttpServer(AppConfig.getLocalServerPort());
				server.start();
				System.out.println("LocalHttpServer started at port "
                        + AppConfig.getLocalServerPort());
			} 
			catch (Exception e) {
				new NorretixException(e);
			}
		}
	}
}
