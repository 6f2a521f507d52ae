/*
 * Downloads lists of images into a folder under the app's external files, through one shared
 * instance. batchDownload queues each address on a single-thread executor, so files are fetched
 * one at a time in the order given. Every listener call happens on that executor thread, not the
 * UI thread. Each file reports progress as whole percentages, then either a completion with its
 * path or an error.
 */
package com.dorlenix.app.tool;

import android.content.Context;

import com.dorlenix.app.main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/** Downloads images, one after another on a background thread, into the app's external files. */
public class ImageDownloadManager {
    private static ImageDownloadManager instance;
    private final Context context;
    /**
     * The single worker keeps downloads strictly in order and never runs two at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface DownloadListener {
        void onProgress(String imageUrl, int progress);
        void onCompleted(String imageUrl, String filePath);
        void onError(String imageUrl, String error);
        void onPaused(String imageUrl);
        void onCancelled(String imageUrl);
    }

    private ImageDownloadManager(Context context) {
        // The application context is kept so the shared instance does not hold on to the Activity
        // that first asked for it.
        this.context = context.getApplicationContext();
    }

    public static synchronized ImageDownloadManager getInstance(Context context) {
        if (instance == null) instance = new ImageDownloadManager(context);
        return instance;
    }

    /** Each url goes to dir/<its last path segment>. */
    public void batchDownload(List<String> urls, String dir, DownloadListener listener) {
        File folder = new File(context.getExternalFilesDir(null), dir);
        for (String url : urls) executor.execute(() -> download(url, folder, listener));
    }

    private void download(String url, File folder, DownloadListener listener) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            listener.onError(url, "无效的地址");
            return;
        }
        List<String> segments = httpUrl.pathSegments();
        File file = new File(folder, segments.get(segments.size() - 1));
        try (Response response = main.client.newCall(new Request.Builder().url(httpUrl).build()).execute()) {
            if (!response.isSuccessful()) {
                listener.onError(url, "HTTP " + response.code());
                return;
            }
            // The folder is made only after a successful status, so a failed first request leaves
            // no empty folder.
            folder.mkdirs();
            // contentLength is -1 when the size is unknown, so progress then stays at 0 until
            // completion.
            long total = response.body().contentLength(), done = 0;
            int last = -1;
            byte[] buffer = new byte[8192];
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // For total 20000 bytes, after 8192 bytes this gives 40; the check below sends
                    // each percentage only once, so a file gets at most 101 progress calls.
                    int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    if (progress != last) listener.onProgress(url, last = progress);
                }
            }
            listener.onCompleted(url, file.getPath());
        } catch (IOException e) {
            // A broken transfer removes the partly written file, so a file path is reported only
            // for a complete download.
            file.delete();
            // valueOf turns a null exception message into "null" rather than passing null to the
            // listener.
            listener.onError(url, String.valueOf(e.getMessage()));
        }
    }
}
