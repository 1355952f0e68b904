/*
 * Process-wide singleton that uploads local files to object storage using a SecretInfo's bucket,
 * region and temporary credentials. init must run before upload or updateSecretInfo: it stores the
 * context and SecretInfo, forces a fresh cached service for the region and wraps it in a
 * TransferManager. updateSecretInfo swaps in new credentials and rebuilds the manager only when
 * the region's cached service differs, while deInit releases the service and clears all state.
 * Each upload attaches session credentials to its own request and reports through an
 * AMSCosResultListener.
 */
package com.jalbetec.uploader.cos;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.jalbetec.log.AMSCosResultListener;
import com.jalbetec.log.Spdlog;
import com.jalbetec.uploader.cos.model.SecretInfo;
import com.jalbetec.utils.AMS;
import com.tencent.cos.xml.CosXmlSimpleService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.TransferConfig;
import com.tencent.cos.xml.transfer.TransferManager;
import com.tencent.cos.xml.transfer.TransferState;
import com.tencent.cos.xml.transfer.TransferStateListener;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;

import java.io.File;

public class UploadAbility {
    private static volatile UploadAbility instance;

    private static final String TAG = "UploadAbility";

    private SecretInfo secretInfo;
    private Context context;

    private TransferManager transferManager;
    private CosXmlSimpleService cosXmlService;
    /**
     * Tracks only the most recent upload task; a new upload replaces the reference.
     */
    private COSXMLUploadTask cosxmlTask;

    private boolean initialized = false;

    private UploadAbility() {
    }

    public static UploadAbility getInstance() {
        if (instance == null) {
            synchronized (UploadAbility.class) {
                if (instance == null) {
                    instance = new UploadAbility();
                }
            }
        }
        return instance;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * secretInfo and its cos part must be non-null, since the region is read immediately.
     * forceRecreate true means a new service is built even when one is cached for that region.
     */
    public void init(Context context, SecretInfo secretInfo) {
        this.context = context;
        this.secretInfo = secretInfo;

        cosXmlService = CosServiceFactory.getCosXmlService(context, secretInfo.cos.region, true);


        TransferConfig transferConfig = new TransferConfig.Builder().build();

        transferManager = new TransferManager(cosXmlService, transferConfig);

        initialized = true;
    }

    public void deInit() {
        // After this, transferManager is null, so upload returns early until init runs again.
        if (cosXmlService != null) cosXmlService.release();

        this.cosXmlService = null;
        this.transferManager = null;
        cosxmlTask = null;
        secretInfo = null;
        context = null;
        initialized = false;
    }


    /**
     * The expiry is the start time plus 1500 in the same units. With the fetcher's seconds-based
     * timestamp that is 25 minutes; for example, a start of 1700 gives an expiry of 3200.
     */
    private SessionQCloudCredentials getCredentials(SecretInfo secretInfo) {
        String tmpSecretId = secretInfo.credentials.tmpSecretId;
        String tmpSecretKey = secretInfo.credentials.tmpSecretKey;
        String sessionToken = secretInfo.credentials.token;
        long startTime = secretInfo.timestamp;
        long expiredTime = 1500 + startTime;
        Spdlog.d(TAG, "getCredentials startTime: " + startTime + " expiredTime:" + expiredTime);
        return new SessionQCloudCredentials(tmpSecretId, tmpSecretKey,
                sessionToken, startTime, expiredTime);
    }

    public void upload(String outputKey, String outputPath, AMSCosResultListener listener) {
        // These early returns do not call the listener at all; only a missing file further down
        // reports onFail.
        if (TextUtils.isEmpty(outputPath) || secretInfo == null || secretInfo.cos == null) {
            Spdlog.i(TAG, "secretInfo:" + AMS.HashCode(secretInfo) + " srcPath:" + outputPath);
            return;
        }

        if (transferManager == null) {
            Spdlog.i(TAG, "transferManager is null, please init first");
            return;
        }


        Spdlog.i(TAG, "QCloudHttp upload start cosPath:" + outputKey + " srcPath" + outputPath);

        String appId = secretInfo.cos.appId;

        SessionQCloudCredentials credentials = getCredentials(secretInfo);

        PutObjectRequest putObjectRequest = new PutObjectRequest(secretInfo.cos.bucket, outputKey, outputPath);
        putObjectRequest.setCredential(credentials);

        // onUploadBefore fires before the file-existence check, so a listener can get
        // onUploadBefore followed at once by onFail with no transfer started.
        if (listener != null) {
            listener.onUploadBefore();
        }


        if (!new File(outputPath).exists()) {
            if (listener != null) {
                listener.onFail();
            }
            return;
        }

        cosxmlTask = transferManager.upload(putObjectRequest, appId);

        cosxmlTask.setTransferStateListener(new TransferStateListener() {
            @Override
            public void onStateChanged(TransferState state) {
                Spdlog.d(TAG, "QCloudHttp upload state is " + state);
            }
        });
        cosxmlTask.setCosXmlProgressListener(new CosXmlProgressListener() {
            @Override
            public void onProgress(long complete, long target) {
                Log.d(TAG, "QCloudHttp upload Progress: " + complete + "/" + target);
            }
        });
        cosxmlTask.setCosXmlResultListener(new CosXmlResultListener() {
            @Override
            public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                Spdlog.d(TAG, "QCloudHttp upload Success");
                // Success clears the tracked task.
                cosxmlTask = null;

                if (listener != null) {
                    listener.onSuccess();
                }

            }

            @Override
            public void onFail(CosXmlRequest request, CosXmlClientException clientException,
                               CosXmlServiceException serviceException) {
                Spdlog.d(TAG, "QCloudHttp upload Fail");

                // A paused task stays referenced; a failure in any other state clears it.
                if (cosxmlTask != null && cosxmlTask.getTaskState() != TransferState.PAUSED) {
                    cosxmlTask = null;
                }
                if (clientException != null) {
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    serviceException.printStackTrace();
                }

                if (listener != null) {
                    listener.onFail();
                }

            }
        });


    }

    /**
     * Relies on context set by init. Credentials take effect on the next upload because
     * getCredentials reads secretInfo each time. The cache is queried without forcing, so the same
     * region keeps the current service and manager. A new region, for example "r1" to "r2",
     * releases the old service and builds a new TransferManager.
     */
    public void updateSecretInfo(SecretInfo secretInfo) {

        this.secretInfo = secretInfo;

        CosXmlSimpleService tmpCosXmlService =
                CosServiceFactory.getCosXmlService(context, secretInfo.cos.region, false);

        if(cosXmlService!=tmpCosXmlService){
            if(cosXmlService!=null)cosXmlService.release();
            cosXmlService = tmpCosXmlService;

            TransferConfig transferConfig = new TransferConfig.Builder().build();

            transferManager = new TransferManager(cosXmlService, transferConfig);
        }

    }
}
