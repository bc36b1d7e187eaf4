package pl.garrevo.mlibro.data;

import android.content.Context;

import pl.garrevo.mlibro.request.Request;

/**
 * Sends a request whose reply is not kept (assignment state, text and files) and gives back only
 * the status, with the same pseudo codes as DataSync.
 */
public class RecordCounter {
    private Context context;
    private Request request;

    public RecordCounter(Context context, Request request) {
        this.context = context;
        this.request = request;
    }

    public int send() {
        return DataSync.send(request, null);
    }
}
