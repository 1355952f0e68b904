/*
 * Fetches temporary object-storage credentials with an HTTP GET to a QoS endpoint and turns the
 * JSON reply into a SecretInfo handed to a caller's callback. requestCosCredential builds the
 * address from getReportUrl plus the caller's query parameters. It sends the request
 * asynchronously on one lazily built OkHttpClient shared by all calls. It routes a bad URL, a
 * network error, a non-2xx status, a parse failure or a success to the callback.
 * parseJsonToSecretInfo can also be used on its own; it returns null instead of throwing on
 * malformed or incomplete input.
 */
package com.jalbetec.uploader.cos;

import android.text.TextUtils;
import android.util.Log;

import com.jalbetec.log.AMSLog;
import com.jalbetec.uploader.cos.model.SecretCos;
import com.jalbetec.uploader.cos.model.SecretCredentials;
import com.jalbetec.uploader.cos.model.SecretInfo;
import com.jalbetec.utils.AMSDnsOkHttp;
import com.jalbetec.utils.HttpsTrustManager;
import com.jalbetec.utils.StreamContext;
import com.jalbetec.utils.SystemUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CosCredentialFetcher {
    private static final String TAG = "CosCredentialFetcher";
    private static final String ApiCosPath = "api/tcos/log";
    /**
     * Volatile so the double-checked locking in getHttpClient never hands another thread a partly
     * built client.
     */
    private static volatile OkHttpClient sHttpClient = null;

    private CosCredentialFetcher() {
    }

    /**
     * The outer null check skips locking once the client exists, and the inner check stops two
     * threads that both saw null from each building a client. Connect and read give up after 10
     * seconds and writes after 60, and name lookup goes through AMSDnsOkHttp.
     */
    private static OkHttpClient getHttpClient() {
        if (sHttpClient == null) {
            synchronized (CosCredentialFetcher.class) {
                if (sHttpClient == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder()
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .writeTimeout(60, TimeUnit.SECONDS)
                            .readTimeout(10, TimeUnit.SECONDS);
                    builder.dns(new AMSDnsOkHttp());
                    if (SystemUtils.isLollipop()) {
                        HttpsTrustManager.verifyOkhttp(builder);
                    }
                    sHttpClient = builder.build();
                }
            }
        }
        return sHttpClient;
    }

    private static String getReportUrl(String apiPath) {
        String domain = StreamContext.getInstance().getAppDomain();
        if (TextUtils.isEmpty(domain)) {
            domain = "streaming-host.example"; // 默认域名
        }
        // The system property "ams.server" (e.g. http://127.0.0.1:8080) replaces the QoS host.
        return System.getProperty("ams.server", "https://streaming-media-qos." + domain) + "/" + apiPath;
    }

    /**
     * 回调接口，用于返回请求结果
     */
    public interface CosCredentialCallback {
        void onSuccess(SecretInfo creds);
        void onFailure(String error, Exception e);
    }

    /**
     * 申请临时 COS 凭证
     * @param params 请求参数，也可用map传入
     * @param callback 结果回调
     */
    public static void requestCosCredential(LinkedHashMap<String, String> params, CosCredentialCallback callback) {
        // Checked before any network work, so a null callback fails fast on the caller's thread
        // instead of being dropped later on a background thread.
        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be null");
        }

        String url = getReportUrl(ApiCosPath);

        // HttpUrl.parse returns null for an address it cannot read. That failure is reported
        // synchronously on the caller's thread, unlike the later outcomes.
        HttpUrl parsedUrl = HttpUrl.parse(url);
        if (parsedUrl == null) {
            callback.onFailure("Invalid URL: " + url, null);
            return;
        }
        HttpUrl.Builder urlBuilder = parsedUrl.newBuilder();
        
        // 添加请求参数
        if (params != null) {
            // LinkedHashMap keeps insertion order, so parameters appear in the query string in the
            // order the caller added them. addQueryParameter percent-encodes names and values.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        String finalUrl = urlBuilder.build().toString();
        // The logged URL includes every query parameter the caller supplied.
        AMSLog.d(TAG, "requestCosCredential - URL: " + finalUrl);

        // enqueue returns at once; both callbacks below run later on an OkHttp worker thread, so
        // callers must not assume the UI thread.
        getHttpClient().newCall(new Request.Builder().url(finalUrl).build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        String errorMsg = "Request failed: " + e.getMessage();
                        AMSLog.e(TAG, "requestCosCredential onFailure: " + errorMsg + " error:" + e);
                        callback.onFailure(errorMsg, e);
                    }

                    @Override
                    public void onResponse(final Call call, final Response response) throws IOException {
                        // Any exception inside this block goes to onFailure, including a missing
                        // body (requireNonNull) or an exception thrown by the caller's own
                        // onSuccess. In that last case the callback sees onSuccess followed by
                        // onFailure.
                        try {
                            if (response.isSuccessful()) {
                                String content = Objects.requireNonNull(response.body()).string();
                                Log.d(TAG, "requestCosCredential - 请求成功");

                                // 解析JSON响应为SecretInfo对象
                                SecretInfo secretInfo = parseJsonToSecretInfo(content);
                                if (secretInfo != null) {
                                    callback.onSuccess(secretInfo);
                                } else {
                                    String errorMsg = "Parse response error: SecretInfo is null";
                                    AMSLog.e(TAG, "requestCosCredential - " + errorMsg);
                                    callback.onFailure(errorMsg, null);
                                }
                            } else {
                                String errorMsg = "Get token error, response code: " + response.code();
                                AMSLog.e(TAG, "requestCosCredential - " + errorMsg);
                                callback.onFailure(errorMsg, null);
                            }
                        } catch (Exception e) {
                            String errorMsg = "Parse response error: " + e.getMessage();
                            AMSLog.e(TAG, "requestCosCredential - " + errorMsg);
                            callback.onFailure(errorMsg, e);
                        } finally {
                            // Closing in finally releases the connection on every path, including
                            // failures and exceptions.
                            if (response != null) {
                                response.close();
                            }
                        }
                    }
                });
    }

    /**
     * 解析JSON字符串到SecretInfo对象
     * @param jsonStr JSON格式的字符串
     * @return SecretInfo对象，解析失败返回null
     */
    public static SecretInfo parseJsonToSecretInfo(String jsonStr) {
        // Null, empty or whitespace-only text is rejected before JSON parsing is attempted.
        if (jsonStr == null || jsonStr.trim().isEmpty()) {
            AMSLog.e(TAG, "parseJsonToSecretInfo - JSON字符串为空");
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            
            SecretInfo secretInfo = new SecretInfo();

            // 解析cos对象
            if (jsonObject.has("cos")) {
                // getJSONObject throws JSONException when "cos" is present but not an object; the
                // catch below turns that into a null result.
                JSONObject cosObject = jsonObject.getJSONObject("cos");
                SecretCos cos = new SecretCos();
                // Absent keys give null here, and the completeness checks below reject those;
                // empty strings are kept and pass.
                cos.bucket = cosObject.optString("bucket", null);
                cos.region = cosObject.optString("region", null);
                cos.appId = cosObject.optString("appid", null);
                secretInfo.cos = cos;
            } else {
                AMSLog.e(TAG, "parseJsonToSecretInfo - JSON中缺少cos字段");
                return null;
            }

            // 解析credentials对象
            if (jsonObject.has("credentials")) {
                JSONObject credentialsObject = jsonObject.getJSONObject("credentials");
                SecretCredentials credentials = new SecretCredentials();
                credentials.tmpSecretId = credentialsObject.optString("TmpSecretId", null);
                credentials.tmpSecretKey = credentialsObject.optString("TmpSecretKey", null);
                credentials.token = credentialsObject.optString("Token", null);
                secretInfo.credentials = credentials;
            } else {
                AMSLog.e(TAG, "parseJsonToSecretInfo - JSON中缺少credentials字段");
                return null;
            }

            // 解析timestamp字段
            if (jsonObject.has("timestamp")) {
                secretInfo.timestamp = jsonObject.optLong("timestamp", 0);
            } else {
                secretInfo.timestamp = 0;
            }
            if (secretInfo.timestamp <= 0) {
                secretInfo.timestamp = System.currentTimeMillis()/1000;
            }

            // 验证必要字段是否完整
            if (secretInfo.cos == null || secretInfo.credentials == null) {
                AMSLog.e(TAG, "parseJsonToSecretInfo - 解析后的对象缺少必要字段");
                return null;
            }

            // All three cos values must be present, because UploadAbility reads the region, bucket
            // and appId from them.
            if (secretInfo.cos.bucket == null ||
                secretInfo.cos.region == null ||
                secretInfo.cos.appId == null) {
                AMSLog.e(TAG, "parseJsonToSecretInfo - cos对象缺少必要字段");
                return null;
            }

            // All three credential values must be present, because UploadAbility builds session
            // credentials from them.
            if (secretInfo.credentials.tmpSecretId == null ||
                secretInfo.credentials.tmpSecretKey == null ||
                secretInfo.credentials.token == null) {
                AMSLog.e(TAG, "parseJsonToSecretInfo - credentials对象缺少必要字段");
                return null;
            }

            AMSLog.d(TAG, "parseJsonToSecretInfo - 解析成功");
            return secretInfo;
        } catch (JSONException e) {
            AMSLog.e(TAG, "parseJsonToSecretInfo - JSON解析异常: " + e.getMessage());
            return null;
        } catch (Exception e) {
            AMSLog.e(TAG, "parseJsonToSecretInfo - 解析异常: " + e.getMessage());
            return null;
        }
    }

}
