package pl.garrevo.mlibro;

import android.app.Application;

import norretix.exception.NorretixException;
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
				new NorretixException(e);
			}
		}
	}
}
