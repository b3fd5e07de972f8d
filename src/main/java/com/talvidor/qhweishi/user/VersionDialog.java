/*
 * Shows a Version's upgrade log and, when its button is tapped, starts the APK download through
 * DownloadService's binder. The Version and binder travel in the fragment arguments, and
 * onCreateDialog reads them back along with the user's token. The click handler cancels the dialog
 * and, on a worker thread, builds the app's external files path plus the new version name and
 * ".apk". The download starts only if that path resolves inside the folder.
 */
package com.talvidor.qhweishi.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.entity.Version;
import com.talvidor.qhweishi.entity.lab.UserLab;
import com.talvidor.qhweishi.utils.download.DownloadService;

import java.io.File;
import java.io.IOException;

public class VersionDialog extends DialogFragment {

    private String mToken;

    private Version mVersion;
    private DownloadService.DownloadBinder mBinder;

    private static final String VERSION_ARGS = "version_args";
    private static final String BINDER_ARGS = "binder_args";

    /**
     * The framework calls this empty constructor when it recreates the fragment; state then comes
     * only from the arguments.
     */
    public VersionDialog() {
    }

    /** The version and the service's binder go in the arguments, which the framework keeps when it recreates the dialog. */
    public VersionDialog(Version version, DownloadService.DownloadBinder downloadBinder){
        Bundle args = new Bundle();
        args.putSerializable(VERSION_ARGS, version);
        args.putBinder(BINDER_ARGS, downloadBinder);
        setArguments(args);
    }
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        mVersion = (Version) getArguments().getSerializable(VERSION_ARGS);
        // A process that was restored has lost the service's binder: there is none to use then.
        IBinder binder = getArguments().getBinder(BINDER_ARGS);
        // The instanceof test yields null both for a missing binder and for one of another type,
        // instead of throwing a ClassCastException.
        mBinder = binder instanceof DownloadService.DownloadBinder ? (DownloadService.DownloadBinder) binder : null;
        mToken = UserLab.getUser(getActivity(), null).getToken();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_version_update,null);
        Button button = view.findViewById(R.id.version_update);
        TextView textView = view.findViewById(R.id.update_text);
        textView.setText(mVersion.getUpgradeLog());

        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(view).create();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taken before the cancel: once the dialog is gone, getActivity() is null.
                final Context context = getActivity();
                dialog.cancel();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // getExternalFilesDir(null) can return null when storage isn't
                            // available; the call chain then throws and the catch below absorbs
                            // it.
                            String path = context.getExternalFilesDir(null).getAbsolutePath() + "/";
                            String fileName = mVersion.getNewVersion() + ".apk";
                            String filePath = path + fileName;
                            // Example: a new version "2.1.0" gives <dir>/2.1.0.apk, which stays
                            // inside; a name containing "../" resolves above the folder, and the
                            // download is dropped.
                            if (!isInsideFolder(path, filePath)) {
                                return;
                            }
                            String url = mVersion.getApkUrl();
                            mBinder.startDownload(context, url, filePath, mToken, "apk");
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
        return dialog;
    }

    /**
     * Canonical paths resolve ".", ".." and symbolic links. The separator appended to the base
     * keeps a sibling such as /files2/x from matching /files by prefix. Throws IOException when a
     * path can't be resolved.
     */
    private static boolean isInsideFolder(String base, String target) throws IOException {
        String basePath = new File(base).getCanonicalPath() + File.separator;
        return new File(target).getCanonicalPath().startsWith(basePath);
    }
}
