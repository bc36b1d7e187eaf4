package pl.garrevo.mlibro;

import android.app.Application;

import common.android.lib.exception.LoggedException;
import common.android.lib.server.LocalHttpServer;

public class MlibroApplication extends Application {

    @Override public void onCreate() {
		super.onCreate();
		AppConfig.initDirectories(this);
		if (AppConfig.isLocalHttpServerEnabled()) {
			try {
				LocalHttpServer server = new LocalHttpServer(AppConfig.getLocalServerPort());
				server.start();
				System.out.println("LocalHttpServer started at port "
                        + AppConfig.getLocalServerPort());
			} 
			catch (Exception e) {
				new LoggedException(e);
			}
		}
	}
}
