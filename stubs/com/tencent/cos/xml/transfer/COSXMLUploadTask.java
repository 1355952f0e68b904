// Stand-in for Tencent COS's upload task: copies the source file to the bucket folder of the local store and reports state, progress and result.
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlSimpleService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

public class COSXMLUploadTask {
    private final CosXmlSimpleService service;
    private final PutObjectRequest request;
    /** Listeners are set after upload() returns: the copy waits for the result listener. */
    private final CountDownLatch listenerSet = new CountDownLatch(1);
    private volatile TransferState state = TransferState.WAITING;
    private volatile TransferStateListener stateListener;
    private volatile CosXmlProgressListener progressListener;
    private volatile CosXmlResultListener resultListener;

    COSXMLUploadTask(CosXmlSimpleService service, PutObjectRequest request) {
        this.service = service;
        this.request = request;
    }

    void start() {
        new Thread(this::run, "cos-upload").start();
    }

    public void setTransferStateListener(TransferStateListener listener) {
        stateListener = listener;
    }

    public void setCosXmlProgressListener(CosXmlProgressListener listener) {
        progressListener = listener;
    }

    public void setCosXmlResultListener(CosXmlResultListener listener) {
        resultListener = listener;
        listenerSet.countDown();
    }

    public TransferState getTaskState() {
        return state;
    }

    private void setState(TransferState next) {
        state = next;
        TransferStateListener l = stateListener;
        if (l != null) {
            l.onStateChanged(next);
        }
    }

    private void run() {
        try {
            listenerSet.await();
        } catch (InterruptedException e) {
            return;
        }
        setState(TransferState.IN_PROGRESS);
        String error = check();
        File dest = service.objectFile(request.getBucket(), request.getCosPath());
        if (error == null) {
            File src = new File(request.getSrcPath());
            File parent = dest.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // Unlike the real task, which sends the file to COS over the network, this copy writes
            // the object into the local folder given by objectFile, and any IO failure is reported
            // as a failed transfer.
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    CosXmlProgressListener p = progressListener;
                    if (p != null) {
                        p.onProgress(done, src.length());
                    }
                }
            } catch (Exception e) {
                error = "copy failed: " + e.getMessage();
            }
        }
        if (error == null) {
            setState(TransferState.COMPLETED);
            // The accessUrl is the copy's absolute local path here, not the object's COS URL that
            // the real SDK returns.
            resultListener.onSuccess(request, new CosXmlResult(200, dest.getAbsolutePath()));
        } else {
            setState(TransferState.FAILED);
            resultListener.onFail(request, new CosXmlClientException(-1, error), null);
        }
    }

    private String check() {
        if (service.isReleased()) {
            return "service released";
        }
        SessionQCloudCredentials credentials = request.getCredential();
        if (credentials == null || credentials.isEmpty()) {
            return "no credentials";
        }
        if (!new File(request.getSrcPath()).isFile()) {
            return "source file missing";
        }
        return null;
    }
}
