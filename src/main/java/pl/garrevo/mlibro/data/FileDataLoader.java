package pl.garrevo.mlibro.data;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import norretix.exception.NorretixException;
import norretix.model.Request;
import app.download.HttpDownloader;
import pl.garrevo.mlibro.endpoint.DataSource;
import pl.garrevo.mlibro.model.Listable;
import pl.garrevo.mlibro.util.DownloadTaskFactory;

/**
 * Fetches a data source into its cache file (GET with the HeaderBuilder headers) and parses that
 * file with the source's own parser.
 */
public class FileDataLoader {
    private Context context;
    private DataSource source;

    public FileDataLoader(Context context, DataSource source) {
        this.context = context;
        this.source = source;
    }

    /**
     * Downloads the source; the cache file is replaced only on 200.
     */
    public int getStatusCode() {
        Request request = DownloadTaskFactory.createTaskForRecord(context, source);
        return new HttpDownloader().download(request);
    }

    public int getResponseCode() {
        return getStatusCode();
    }

    /**
     * Parses the cached file; null when nothing is cached or it cannot be read.
     */
    public Listable load() {
        File file = source.getFile();
        if (file == null || !file.exists()) {
            return null;
        }
        InputStream input = null;
        try {
            input = new FileInputStream(file);
            return source.parse(input);
        } catch (Exception e) {
            new NorretixException(e);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    new NorretixException(e);
                }
            }
        }
    }

    /**
     * With refresh the source is downloaded first; either way what is cached then is parsed.
     */
    public Listable loadIfAvailable(boolean refresh) {
        if (refresh) {
            getStatusCode();
        }
        return load();
    }
}
