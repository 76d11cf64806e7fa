package document;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velrotor.reader.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Downloads each item's URL into its directory (file name from the URL path) on a background
 * thread while a dialog shows the progress. Exactly one callback ends a download, on the main thread.
 */
public class DownloadDialog {

    /**
     * onFinished: every item is stored. onFailed: a connection could not be made or broke off.
     * onPause: the user cancelled the dialog. onError codes: 1 = the server answered an item with
     * an error status, 2 = an item's file could not be created in its directory, 3 = an item's URL
     * is not a valid URL.
     */
    public interface DownloadCallback {
        void onFinished();

        void onFailed();

        void onError(int errorCode);

        void onPause();
    }

    private static final int FAILED = -1;

    private final FragmentManager fragmentManager;
    private final Activity activity;
    private final ProgressFragment fragment = new ProgressFragment();
    private String targetDirectory;
    private BrowserConfig config;
    private DownloadCallback callback;
    private volatile boolean stopped;
    private int total;
    private volatile int done;

    public DownloadDialog(FragmentManager fragmentManager, Activity activity) {
        this.fragmentManager = fragmentManager;
        this.activity = activity;
        fragment.owner = this;
    }

    /** The directory for items that name none themselves. */
    public void setTargetDirectory(String targetDirectory) {
        this.targetDirectory = targetDirectory;
    }

    public void setConfig(BrowserConfig config) {
        this.config = config;
    }

    public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    public void start(final List<DocumentItem> items) {
        total = items.size();
        activity.runOnUiThread(() -> fragment.show(fragmentManager, "download"));
        new Thread(() -> {
            for (int i = 0; i < items.size(); i++) {
                if (stopped) {
                    return;
                }
                final int code = fetch(items.get(i));
                if (code == FAILED) {
                    end(() -> callback.onFailed());
                    return;
                } else if (code != 0) {
                    end(() -> callback.onError(code));
                    return;
                }
                done = i + 1;
                activity.runOnUiThread(() -> {
                    if (fragment.bar != null) {
                        fragment.bar.setProgress(done);
                    }
                });
            }
            end(() -> callback.onFinished());
        }).start();
    }

    /** Returns 0 when the item is stored, else FAILED or an onError code. */
    private int fetch(DocumentItem item) {
        URL url;
        try {
            url = new URL(item.getUrl());
        } catch (MalformedURLException e) {
            return 3;
        }
        File dir = new File(item.getLocalPath() != null ? item.getLocalPath() : targetDirectory);
        File file = new File(dir, new File(url.getPath()).getName());
        try {
            URLConnection connection = url.openConnection();
            if (connection instanceof HttpURLConnection
                    && ((HttpURLConnection) connection).getResponseCode() / 100 != 2) {
                return 1;
            }
            try (InputStream in = connection.getInputStream()) {
                OutputStream out;
                try {
                    dir.mkdirs();
                    out = new FileOutputStream(file);
                } catch (IOException e) {
                    return 2;
                }
                try (OutputStream o = out) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        o.write(buffer, 0, n);
                    }
                }
            }
            return 0;
        } catch (IOException e) {
            return FAILED;
        }
    }

    /** Closes the dialog and reports the result, unless the download has ended already. */
    private void end(final Runnable result) {
        activity.runOnUiThread(() -> {
            if (stopped) {
                return;
            }
            stopped = true;
            fragment.dismissAllowingStateLoss();
            result.run();
        });
    }

    /** Deletes a file or a directory with everything in it. */
    public static void delete(String path) {
        deleteFile(new File(path));
    }

    private static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    public static class ProgressFragment extends DialogFragment {
        DownloadDialog owner;
        ProgressBar bar;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Kept over configuration changes, so the running download still finds its dialog.
            setRetainInstance(true);
            if (owner == null) {
                // Restored after the process died: its download is gone.
                dismissAllowingStateLoss();
                return new Dialog(getActivity());
            }
            bar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(owner.total);
            bar.setProgress(owner.done);
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.document_downloading)
                    .setView(bar)
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancel(dialog))
                    .create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            owner.end(() -> owner.callback.onPause());
        }
    }
}
