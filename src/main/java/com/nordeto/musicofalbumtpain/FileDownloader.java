/*
 * Downloads a url into a file on the IntentService worker thread and reports each step by local
 * broadcast; every reply carries the request's own extras. onStartCommand runs on the main thread
 * as each intent arrives, even while the worker is busy, and records in cancelTimes the latest
 * cancel time of each uri. The worker checks that map before it connects and after every read.
 */
package com.nordeto.musicofalbumtpain;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, through a temporary file that is renamed
 * at the end. Each step is broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED) with the
 * request's extras. A CANCEL request is taken at once in onStartCommand: it cancels the downloads
 * of its FROM_URI requested at or before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.nordeto.musicofalbumtpain.extra.";
    private static final String BROADCAST = "com.nordeto.musicofalbumtpain.FileDownloader.broadcast.";
    /**
     * The only action handled. A download request carries no action, and onHandleIntent tells the
     * two kinds apart by that alone.
     */
    static final String ACTION_CANCEL = "com.nordeto.musicofalbumtpain.FileDownloader.action.CANCEL";

    /** The latest cancel time of each uri. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // Math::max keeps the latest time, so a late cancel with an older stamp can't
                // narrow the window: cancels at 100 and then at 80 leave 100. A cancel without a
                // TIMESTAMP is stamped with the current time.
                cancelTimes.merge(uri, intent.getLongExtra(EXTRA + "TIMESTAMP",
                        System.currentTimeMillis()), Math::max);
            }
        }
        // Cancels are passed on to the queue as well; onHandleIntent drops them.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // With a recorded cancel time of 500, requests stamped 400 or 500 are cancelled and one
        // stamped 600 is not. A request without a TIMESTAMP counts as 0.
        return cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
    }

    private Intent reply(Intent request, String event) {
        Intent reply = new Intent(BROADCAST + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        return reply;
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void sendError(Intent request, String message) {
        send(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancel requests were acted on in onStartCommand.
        if (request == null || request.getAction() != null) {
            return;
        }
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // A target that already exists ends the request as DOWNLOADED without any network request,
        // unless OVERWRITE is set.
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(reply(request, "DOWNLOADED"));
            return;
        }
        // This check comes before connecting, so a download cancelled while it waited in the queue
        // never opens a connection.
        if (isCancelled(request)) {
            send(reply(request, "CANCELLED"));
            return;
        }
        send(reply(request, "DOWNLOADING"));

        // Data goes to the target's path plus .part, and only a complete, uncancelled transfer is
        // renamed onto the target, so a partial transfer never takes the target's name.
        File temporary = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 ends the request before the body is read, so no
            // temporary file is created.
            if (code < 200 || code > 299) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                sendError(request, "Unacceptable content type " + type);
                return;
            }

            // This is -1 when the length is unknown. With a total of -1 or 0, every percent is -1,
            // which is never above the starting -1, so no PROGRESS is sent.
            long total = connection.getContentLengthLong();
            long received = 0;
            long reportedPercent = -1;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check runs after each read and before the write, so the chunk read when
                    // a cancel lands is discarded.
                    if (isCancelled(request)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    received += count;
                    // One broadcast per new whole percent: with a total of 100000, reads of 8192
                    // bytes give 8, 16 and 24 percent. A read that doesn't reach a new percent
                    // sends nothing.
                    long percent = total > 0 ? received * 100 / total : -1;
                    if (percent > reportedPercent) {
                        reportedPercent = percent;
                        send(reply(request, "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", received)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            if (cancelled) {
                temporary.delete();
                send(reply(request, "CANCELLED"));
            } else if (temporary.renameTo(target)) {
                send(reply(request, "DOWNLOADED"));
            } else {
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException e) {
            temporary.delete();
            sendError(request, e.toString());
        } finally {
            // This runs on every exit, including the early returns for a bad status or type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
