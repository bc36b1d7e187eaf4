/*
 * Builds norretix Request objects for downloads. The context-based variants attach headers from
 * HeaderBuilder, while createTaskForItem copies the URL, output file, body and headers from an
 * app-level request.
 */
package pl.garrevo.mlibro.util;

import android.content.Context;

import java.io.File;

import norretix.model.Request;

import pl.garrevo.mlibro.data.HeaderBuilder;
import pl.garrevo.mlibro.endpoint.DataSource;

public class DownloadTaskFactory {

    public static Request createTask(Context context, String url) {
        Request task = new Request(url);
        task.setHeaders(HeaderBuilder.buildHeaders(context));
        return task;
    }

    public static Request createTaskForFile(Context context, String url, File output) {
        Request task = new Request(url, output);
        task.setHeaders(HeaderBuilder.buildHeaders(context));
        return task;
    }

    /**
     * Uses the record's URL and file as the download target.
     */
    public static Request createTaskForRecord(Context context, DataSource record) {
        return createTaskForFile(context, record.getUrl(), record.getFile());
    }

    /**
     * Headers come from the item itself, not from HeaderBuilder.
     */
    public static Request createTaskForItem(pl.garrevo.mlibro.request.Request item) {
        Request task = new Request(item.getUrl(), item.getFile());
        task.setContent(item.getBody());
        task.setHeaders(item.getHeaders());
        return task;
    }

}
