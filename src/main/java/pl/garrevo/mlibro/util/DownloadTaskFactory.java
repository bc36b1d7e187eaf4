package pl.garrevo.mlibro.util;

import android.content.Context;

import java.io.File;

import common.app.core.net.DownloadTask;

import pl.garrevo.mlibro.data.HeaderBuilder;
import pl.garrevo.mlibro.endpoint.DataSource;
import pl.garrevo.mlibro.request.Request;

/**
 * Builds download tasks that carry the app's request headers.
 */
public class DownloadTaskFactory {

    public static DownloadTask createTask(Context context, String url) {
        DownloadTask task = new DownloadTask(url);
        task.setHeaders(HeaderBuilder.buildHeaders(context));
        return task;
    }

    /**
     * Same as createTask, but the download is written to the given output file.
     */
    public static DownloadTask createTaskForFile(Context context, String url, File output) {
        DownloadTask task = new DownloadTask(url, output);
        task.setHeaders(HeaderBuilder.buildHeaders(context));
        return task;
    }

    /**
     * Uses the record's own URL and target file.
     */
    public static DownloadTask createTaskForRecord(Context context, DataSource record) {
        return createTaskForFile(context, record.getUrl(), record.getFile());
    }

    /**
     * Uses the request's own body and headers instead of HeaderBuilder's.
     */
    public static DownloadTask createTaskForItem(Request item) {
        DownloadTask task = new DownloadTask(item.getUrl(), item.getFile());
        task.setContent(item.getBody());
        task.setHeaders(item.getHeaders());
        return task;
    }

}
