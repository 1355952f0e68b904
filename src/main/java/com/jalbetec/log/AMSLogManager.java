/*
 * Both tasks are queued on StreamContext's executor and return at once. removeExpiredFile scans
 * three subfolders of the Spdlog directory and deletes plain files modified more than EXPIRE_MS
 * ago. uploadNormalLog flushes Spdlog, zips the normal folder into the upload subfolder, and
 * requests COS credentials with user and app parameters. It then initialises or refreshes the
 * UploadAbility singleton with those credentials and uploads the zip under a dated key.
 */
package com.jalbetec.log;

import android.text.TextUtils;

import com.jalbetec.uploader.cos.CosCredentialFetcher;
import com.jalbetec.uploader.cos.UploadAbility;
import com.jalbetec.uploader.cos.model.SecretInfo;
import com.jalbetec.utils.AMSZipUtils;
import com.jalbetec.utils.StreamContext;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Housekeeping of the SDK's log files under Spdlog's folder: old files are deleted, and the normal
 * logs are zipped and uploaded to COS with temporary credentials from the QoS server. Work runs on
 * StreamContext's executor.
 */
public class AMSLogManager {
    private static final String TAG = "AMSLogManager";
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; the 7L keeps the product a long, matching
     * lastModified().
     */
    static final long EXPIRE_MS = 7L * 24 * 60 * 60 * 1000;

    /**
     * Deletes log files (and zips left from uploads) older than seven days.
     */
    public static void removeExpiredFile() {
        StreamContext.getInstance().getExecutorService().execute(() -> {
            String logDir = Spdlog.getLogDirPath();
            // Without a log directory there is nothing to scan.
            if (TextUtils.isEmpty(logDir)) {
                return;
            }
            long now = System.currentTimeMillis();
            for (String sub : new String[]{"normal", "av", "upload"}) {
                File[] files = new File(logDir, sub).listFiles();
                // listFiles() returns null when the subfolder is missing or is not a directory, so
                // that folder is skipped.
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    // Short-circuiting means delete is tried only on expired plain files;
                    // subfolders are never touched, and a failed delete is only logged.
                    if (file.isFile() && now - file.lastModified() > EXPIRE_MS && !file.delete()) {
                        AMSLog.i(TAG, "removeExpiredFile failed:" + file.getName());
                    }
                }
            }
        });
    }

    /**
     * Zips the normal log folder and uploads it as
     * ams/android/&lt;appName&gt;/&lt;yyyyMMdd&gt;/normal_&lt;userId&gt;_&lt;time&gt;.zip; the zip is deleted
     * afterwards, whatever the outcome.
     */
    public static void uploadNormalLog() {
        StreamContext.getInstance().getExecutorService().execute(() -> {
            String logDir = Spdlog.getLogDirPath();
            File normalDir = new File(logDir, "normal");
            File[] logs = normalDir.listFiles();
            // A missing folder, where listFiles() gives null, and an empty folder both end here
            // without creating a zip.
            if (TextUtils.isEmpty(logDir) || logs == null || logs.length == 0) {
                AMSLog.i(TAG, "uploadNormalLog no log, dir:" + logDir);
                return;
            }
            // Flushing first writes buffered lines into the files before they are zipped.
            Spdlog.flush();
            StreamContext context = StreamContext.getInstance();
            // An empty user id becomes "0", used in both the file name and the credential request.
            String userId = TextUtils.isEmpty(context.getUserId()) ? "0" : context.getUserId();
            // For example, user "42" at 123456 ms gives upload/normal_42_123456.zip, so each
            // upload gets its own name.
            File zip = new File(new File(logDir, "upload"), "normal_" + userId + "_" + System.currentTimeMillis() + ".zip");
            try {
                // mkdirs' result is ignored; if the folder cannot be made, zipFile throws and the
                // catch below handles it.
                zip.getParentFile().mkdirs();
                AMSZipUtils.zipFile(normalDir.getAbsolutePath(), zip.getAbsolutePath());
            } catch (Exception e) {
                AMSLog.e(TAG, "uploadNormalLog zip error:" + e);
                // Removes any partial zip left by the failed compression.
                zip.delete();
                return;
            }
            // The date part is fixed here, before the credential request, and Locale.US keeps its
            // digits ASCII.
            String key = "ams/android/" + context.getAppName() + "/"
                    + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + "/" + zip.getName();

            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("userId", userId);
            params.put("appName", context.getAppName());
            params.put("type", "normal");
            CosCredentialFetcher.requestCosCredential(params, new CosCredentialFetcher.CosCredentialCallback() {
                @Override
                public void onSuccess(SecretInfo creds) {
                    UploadAbility uploader = UploadAbility.getInstance();
                    // The uploader is initialised on the first upload; later uploads only replace
                    // its credentials.
                    if (uploader.isInitialized()) {
                        uploader.updateSecretInfo(creds);
                    } else {
                        uploader.init(context.getContext(), creds);
                    }
                    uploader.upload(key, zip.getAbsolutePath(), new AMSCosResultListener() {
                        @Override
                        public void onUploadBefore() {
                            AMSLog.i(TAG, "uploadNormalLog start key:" + key);
                        }

                        @Override
                        public void onSuccess() {
                            AMSLog.i(TAG, "uploadNormalLog success key:" + key);
                            // The zip is removed after a successful upload.
                            zip.delete();
                        }

                        @Override
                        public void onFail() {
                            AMSLog.e(TAG, "uploadNormalLog failed key:" + key);
                            // The zip is removed after a failed upload, with no retry.
                            zip.delete();
                        }
                    });
                }

                @Override
                public void onFailure(String error, Exception e) {
                    AMSLog.e(TAG, "uploadNormalLog credential error:" + error);
                    // Without credentials nothing is uploaded, and the zip is removed.
                    zip.delete();
                }
            });
        });
    }
}
