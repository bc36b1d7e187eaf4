/*
 * Names the banner-large.png image and locates it in two places: as a file in the instance folder,
 * and as a URL under the server's /mlibro/android/ path.
 */
package pl.garrevo.mlibro.sync;

import java.io.File;

import pl.garrevo.mlibro.AppConfig;

public class BannerImage {

	private String getFileName() {
		return "banner-large.png";
	}

	public File getLocalFile() {
		return new File(AppConfig.getInstanceFolder(), getFileName());
	}

	public String getRemoteUrl() {
		String serverUrl = AppConfig.getServerUrl();
		return serverUrl + "/mlibro/android/" + getFileName();
	}

}
