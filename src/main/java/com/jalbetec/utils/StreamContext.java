/*
 * Holds process-wide streaming settings in one lazily created singleton: the Application set by
 * init, app and user metadata, test-environment flags, authorization flags, and per-app id records
 * that may be stored encrypted and are decrypted on read. CDN candidate lists move through a
 * versioned handoff. updateCDNCandidates stores a copied snapshot and bumps a version only when
 * the content differs. getPendingCDNCandidates hands out a copy while that version is ahead of the
 * applied one, and markCDNCandidatesApplied advances the applied version. The lock object guards
 * only those three CDN fields; all other fields are plain reads and writes.
 */
package com.jalbetec.utils;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalbetec.log.AMSLog;
import com.jalbetec.log.Spdlog;
import com.jalbetec.model.StreamAppIdInfo;
import com.jalbetec.stari.InitTen264Callback;
import com.jalbetec.stari.LoadLibraryCallback;
import com.jalbetec.stari.StariProxyInterface;
import com.lorrenia.starmaker.audio.STAudioEngine;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public class StreamContext {
    private static final String TAG = "StreamContext";
    /**
     * volatile so the double-checked lock in getInstance never publishes a partly constructed
     * object to another thread.
     */
    private static volatile StreamContext mInstance;

    /**
     * Keyed by the name later passed to getDecryptedAppIdInfo; when appIdEncrypted is true the
     * stored appId and appSign are in encrypted form.
     */
    public HashMap<String, StreamAppIdInfo> appIdInfoMap = new HashMap<>();
    /**
     * Decides whether the raw ten264 id strings and appIdInfoMap values go through
     * AppSecretDecryptor before use.
     */
    private boolean appIdEncrypted = false;
    /**
     * Kept exactly as given to the setter; the getters decrypt it if needed and parse it again on
     * every call.
     */
    private String ten264AppAuthIdRaw;
    private String ten264AppIdRaw;

    // Handler for posting callbacks on main thread
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    // Atomic initialization status flag: 0=uninitialized, 2=initialized, 3=initialization failed
    private final AtomicReference<Integer> initializationState = new AtomicReference<>(0);

    /**
     * Guards cdnCandidatesConfig and both version counters, so a reader never sees a config paired
     * with the wrong version.
     */
    private final Object cdnCandidatesLock = new Object();
    private Map<String, List<String>> cdnCandidatesConfig;
    /**
     * Rises by one per real content change. Example: after two distinct updates and
     * markCDNCandidatesApplied(1), 2 > 1, so a copy is still pending.
     */
    private int cdnCandidatesConfigVersion;
    private int cdnCandidatesAppliedVersion;

    /**
     * Pairs a config copy with the version it was taken at; the consumer passes getVersion back to
     * markCDNCandidatesApplied once it has applied getConfig.
     */
    public static final class PendingCDNCandidates {
        private final Map<String, List<String>> config;
        private final int version;

        public PendingCDNCandidates(Map<String, List<String>> config, int version) {
            this.config = config;
            this.version = version;
        }

        public Map<String, List<String>> getConfig() {
            return config;
        }

        public int getVersion() {
            return version;
        }
    }
    private String appName = "";
    private String versionName = "";
    private String languageCode = "";
    private String appDomain = "";
    private String wzLicense = "";
    private List<String> appBackupDomain = null;
    private Application mApplicationContext = null;

    private String countryCode = "";

    private String userId;

    private boolean amsConfigTestEnv = false; //ams config是否使用测试环境，测试：true 非测试：false
    private boolean zorroTestEnv = false; //zorro是否使用测试环境，测试：true 非测试：false

    public boolean ten264IsAuthorized = false; //ten264鉴权状态，true:已鉴权；false：未鉴权
    public boolean wz264IsAuthorized = false; //wz264授权状态


    // Single thread executor
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Private so the only instance comes from getInstance.
     */
    private StreamContext() {
    }

    /**
     * The unsynchronized first check keeps later calls cheap, and the second check under the class
     * lock makes concurrent first callers share one instance.
     */
    public static StreamContext getInstance() {
        if (mInstance == null) {
            synchronized (StreamContext.class) {
                if (mInstance == null) {
                    mInstance = new StreamContext();
                }
            }
        }
        return mInstance;
    }

    /**
     * Must run before getContext is used, or getContext throws. Stores the Application, passes it
     * to a loader class, then initializes the audio engine and the Spdlog logging.
     */
    public void init(Application application) {
        this.mApplicationContext = application;

        // The class is looked up by name through reflection, so its absence or any invocation
        // error lands in the catch, is only logged, and init continues.
        try{
            Class<?> clazz = Class.forName("com.jalbetec.SdkLoaderZego");
            Method method = clazz.getMethod("setZegoSDKContext", Application.class);
            method.invoke(null, application);
        }catch (Exception e){
            Log.e(TAG, "setZegoSDKContext_error:"+e.getMessage());
        }

        // 初始化音频引擎
        STAudioEngine.getInstance().init(application);

        // 初始化Spdlog日志系统
        Spdlog.init(application, AMSLog.isDebug());

        AMSLog.i(TAG, "init application:" + AMS.HashCode(application));
    }

    /**
     * Throws a RuntimeException instead of returning null when init has not stored an Application.
     */
    public Application getContext() {
        if (mApplicationContext == null) {
            throw new RuntimeException("context of Stream module is not set!!!");
        } else {
            return mApplicationContext;
        }
    }

    /**
     * Reads both ids, decrypted and parsed as needed, and starts async init with 10000 as the
     * timeout argument. If CreateStariProxy returns null, nothing starts and the callback is never
     * invoked.
     */
    public void authorizeTen264(InitTen264Callback callback) {
        StariProxyInterface proxy = AMS.CreateStariProxy();
        int appId = this.getTen264AppId();
        int authId = this.getTen264AppAuthId();

        AMSLog.tracker(TAG,"publish","authorizeTen264_StreamContext","authorizeTen264 AppId="+appId+" AppAuthId="+authId+" proxy="+AMS.HashCode(proxy));

        if (proxy != null) {
            proxy.initTen264Async(appId, authId, 10000, new InitTen264Callback() {

                @Override
                public void onInitTen264(String errMsg) {
                    // A null message means success; any non-null text, even an empty one, counts
                    // as failure and clears the flag before the caller's callback runs.
                    if (errMsg == null) {
                        ten264IsAuthorized = true;
                    } else {
                        ten264IsAuthorized = false;
                    }
                    if (callback != null) {
                        callback.onInitTen264(errMsg);
                    }
                }
            });
        }
    }

    /**
     * Copies the incoming map before comparing, so later edits to the caller's map or lists cannot
     * alter the stored snapshot. Passing an equal map twice leaves the version unchanged. A null
     * config after a non-null one counts as a change.
     */
    public void updateCDNCandidates(Map<String, List<String>> config) {
        Map<String, List<String>> snapshot = copyCDNCandidatesConfig(config);
        boolean changed = false;
        synchronized (cdnCandidatesLock) {
            changed = !isSameCDNCandidatesConfig(cdnCandidatesConfig, snapshot);
            if (changed) {
                cdnCandidatesConfig = snapshot;
                cdnCandidatesConfigVersion++;
            }
        }
        AMSLog.tracker(TAG, "publish", "updateCDNCandidates_StreamContext", "config:" + snapshot + " changed:" + changed);
    }

    /**
     * Returns null when nothing newer than the applied version exists, for example config version
     * 3 with applied version 3. Otherwise it returns a fresh copy the caller may use outside the
     * lock. Its config is null if null was the last update.
     */
    public PendingCDNCandidates getPendingCDNCandidates() {
        synchronized (cdnCandidatesLock) {
            if (cdnCandidatesConfigVersion <= cdnCandidatesAppliedVersion) {
                return null;
            }
            return new PendingCDNCandidates(copyCDNCandidatesConfig(cdnCandidatesConfig), cdnCandidatesConfigVersion);
        }
    }

    /**
     * Only moves the applied version forward, so a late mark for an older version (2 after 3) is
     * ignored and cannot make an applied config pending again.
     */
    public void markCDNCandidatesApplied(int version) {
        synchronized (cdnCandidatesLock) {
            if (version > cdnCandidatesAppliedVersion) {
                cdnCandidatesAppliedVersion = version;
            }
        }
    }

    /**
     * Stari library is not enabled in this build; always reports failure to the callback
     */
    public void loadStariLibrary(LoadLibraryCallback loadLibraryCallback) {
        if (loadLibraryCallback != null) {
            loadLibraryCallback.onLoadLibrary(false, "Stari library is not enabled in build configuration");
        }
    }



    /**
     * Execute Stari library initialization operation
     *
     * @param loadLibraryCallback Callback for initialization result notification
     */
    private void initializeStariLibrary(final LoadLibraryCallback loadLibraryCallback) {
        // Thread name and id are captured only for the log lines below.
        Thread currentThread = Thread.currentThread();
        String threadName = currentThread.getName();
        long threadId = currentThread.getId();

        try {
            AMSLog.i(TAG, "Start executing Stari.initialize on thread: " + threadName + " (ID: " + threadId + ")");
            long startExecuteTime = System.currentTimeMillis();

            StariProxyInterface proxy = AMS.CreateStariProxy();
            // A null proxy is turned into an exception so it takes the same path as an initialize
            // failure: state 3 and a false callback.
            if (proxy == null) {
                throw new Exception("createStariProxy fail");
            }
            proxy.initialize(null);

            long endExecuteTime = System.currentTimeMillis();
            long executionTime = endExecuteTime - startExecuteTime;

            AMSLog.i(TAG, "Stari.initialize executed successfully on thread: " + threadName + " (ID: " + threadId + "), execution time: " + executionTime + "ms");

            // Mark initialization as successful
            initializationState.set(2);

            // Callback for success result on main thread
            uiHandler.post(() -> {
                // Posted to the main looper, so this runs on the UI thread after
                // initializeStariLibrary has returned; the state is already set even if the
                // callback is null.
                if (loadLibraryCallback != null) {
                    loadLibraryCallback.onLoadLibrary(true, null);
                }
            });

        } catch (Exception e) {
            // Built before posting because the lambda needs an effectively final value.
            String errorMsg = "Stari.initialize execution failed on thread: " + threadName + " (ID: " + threadId + "), error: " + e.getMessage();
            AMSLog.e(TAG, "loadStariLibrary_StreamContext_exception:" + errorMsg);

            // Mark initialization as failed
            initializationState.set(3); // Initialization failed

            // Callback for failure result on main thread
            uiHandler.post(() -> {
                if (loadLibraryCallback != null) {
                    loadLibraryCallback.onLoadLibrary(false, errorMsg);
                }
            });
        }
    }

    /**
     * Decrypts only when encryption is on and a raw value is set. The resulting text must be a
     * decimal int, or Integer.parseInt throws NumberFormatException. With no value set, the result
     * is 0.
     */
    public int getTen264AppAuthId() {
        if (appIdEncrypted && ten264AppAuthIdRaw != null) {
            String dec = AppSecretDecryptor.nativeDecryptToString(ten264AppAuthIdRaw);
            return Integer.parseInt(dec);
        }
        return ten264AppAuthIdRaw != null ? Integer.parseInt(ten264AppAuthIdRaw) : 0;
    }

    public void setTen264AppAuthId(String appAuthId) {
        this.ten264AppAuthIdRaw = appAuthId;
    }

    /**
     * Follows the same decrypt, parse and 0-default rules as getTen264AppAuthId, applied to the
     * app id string.
     */
    public int getTen264AppId() {
        if (appIdEncrypted && ten264AppIdRaw != null) {
            String dec = AppSecretDecryptor.nativeDecryptToString(ten264AppIdRaw);
            return Integer.parseInt(dec);
        }
        return ten264AppIdRaw != null ? Integer.parseInt(ten264AppIdRaw) : 0;
    }

    public void setTen264AppId(String appId) {
        this.ten264AppIdRaw = appId;
    }


    public boolean getAmsConfigTestEnv() { return amsConfigTestEnv; }
    public void setAmsConfigTestEnv(boolean testEnv) {
        amsConfigTestEnv = testEnv;
        Log.d(TAG, "setAmsConfigTestEnv: "+testEnv);
    }


    public boolean getZorroTestEnv() { return zorroTestEnv; }
    public void setZorroTestEnv(boolean testEnv) {
        zorroTestEnv = testEnv;
        Log.d(TAG, "zorroTestEnv: "+testEnv);
    }

    public void setAppName(String name) {
        appName = name;
    }

    public String getAppName() {
        return appName;
    }

    public String getVersionName() { return versionName; }

    public void setVersionName(String versionName) { this.versionName = versionName; }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String code) {
        languageCode = code;
    }

    public String getAppDomain() {
        return appDomain;
    }

    public void setAppDomain(String appDomain) {
        this.appDomain = appDomain;
    }

    /**
     * May be null, since the field starts null and the setter stores whatever list reference it is
     * given.
     */
    public List<String> getAppBackupDomain() {
        return appBackupDomain;
    }

    public void setAppBackupDomain(List<String> backupDomain) {
        this.appBackupDomain = backupDomain;
    }

    public String getUserId() { return userId; }

    public void setUserId(String userId) {this.userId = userId; }

    public String getCountryCode() { return countryCode;}

    public void setCountryCode(String countryCode) { this.countryCode = countryCode;}

    public boolean isAppIdEncrypted() { return appIdEncrypted; }

    /**
     * Changing the flag changes how already stored raw ids and appIdInfoMap entries are read;
     * nothing is re-encoded.
     */
    public void setAppIdEncrypted(boolean encrypted) { this.appIdEncrypted = encrypted; }

    /**
     * 根据 key 获取 StreamAppIdInfo，appIdEncrypted=true 时返回解密后的副本。
     *
     * @param hexAppName  map 的 key
     * @return 若 appIdEncrypted=false 则返回原值；否则返回解密后的 StreamAppIdInfo，appSign 为 hex 字符串。
     */
    public StreamAppIdInfo getDecryptedAppIdInfo(String hexAppName) {
        StreamAppIdInfo raw = appIdInfoMap.get(hexAppName);
        if (raw == null) return null;
        if (!appIdEncrypted) return raw;

        // Builds a new object, so the map keeps the encrypted form. Only appId and appSign are
        // filled in. A null or empty source field stays at the new object's default.
        StreamAppIdInfo res = new StreamAppIdInfo();
        if (raw.appId != null && !raw.appId.isEmpty()) {
            res.appId = AppSecretDecryptor.nativeDecryptToString(raw.appId);
        }
        if (raw.appSign != null && !raw.appSign.isEmpty()) {
            byte[] bytes = AppSecretDecryptor.nativeDecryptToBytes(raw.appSign);
            res.appSign = AppSecretDecryptor.bytesToHexString(bytes);
        }
        return res;
    }

    /**
     * Get current initialization status
     * @return Initialization status: 0=uninitialized, 2=initialized, 3=initialization failed
     */
    public int getInitializationState() {
        return initializationState.get();
    }

    /**
     * Get executor service
     */
    public ExecutorService getExecutorService() {
        // Returns the same single-thread executor every time, so tasks submitted through it run
        // one at a time in submission order.
        return executorService;
    }

    /**
     * 检查 Stari 是否已经初始化完成，如果已经初始化则直接回调成功结果
     *
     * @param loadLibraryCallback 回调接口，用于通知初始化结果
     * @return true 表示已经初始化完成并已回调；false 表示未初始化，需要继续执行初始化逻辑
     */
    private boolean checkAndCallbackIfInitialized(final LoadLibraryCallback loadLibraryCallback) {
        // Only state 2 short-circuits; states 0 and 3 both return false, so a failed attempt can
        // be tried again. Here the callback runs synchronously on the caller's thread, not through
        // uiHandler.
        if (getInitializationState() == 2) {
            // Already initialized
            AMSLog.i(TAG, "Stari library already initialized successfully, skip duplicate initialization");
            if (loadLibraryCallback != null) {
                loadLibraryCallback.onLoadLibrary(true, null);
            }
            return true;
        }
        return false;
    }

    private boolean isSameCDNCandidatesConfig(Map<String, List<String>> a, Map<String, List<String>> b) {
        // Two nulls are equal, and null against non-null is a change. Otherwise Map.equals
        // compares keys and lists element by element, so order within each list matters.
        if (a == null || b == null) {
            return a == b;
        }
        return a.equals(b);
    }

    private Map<String, List<String>> copyCDNCandidatesConfig(Map<String, List<String>> src) {
        if (src == null) {
            return null;
        }
        // Each list is copied into a new ArrayList so the snapshot is detached from the source
        // lists, and null list values stay null. Strings are shared, since String is immutable.
        Map<String, List<String>> dst = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : src.entrySet()) {
            List<String> value = entry.getValue();
            dst.put(entry.getKey(), value == null ? null : new ArrayList<>(value));
        }
        return dst;
    }

}
