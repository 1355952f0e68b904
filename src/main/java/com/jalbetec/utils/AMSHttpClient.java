/*
 * Sends one-off HTTP GET and POST requests through either OkHttp or HttpURLConnection, picked by
 * the string set with setClient, and reports the status and body text as a Response, a callback,
 * or both. The get and post methods run on the caller's thread and return a Response, while each
 * Async method starts a new named thread, discards the Response and reports only through the
 * callback. GET data becomes query parameters through jsonToMap and appendQueryParams, and POST
 * data is sent raw or turned into JSON or form fields. The OkHttpClient is built by newClient on
 * the first OkHttp request and kept in a field for later requests from the same instance.
 */
package com.jalbetec.utils;

import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * 一次性httpClient(无并发控制，无缓存控制)
 */
public class AMSHttpClient {
    /**
     * Log tag used when jsonToMap or appendQueryParams catches an exception.
     */
    private static final String TAG = "AMSHttpClient";

    /**
     * With source retention these annotations exist only in source, so they serve as holders of
     * string constants; the method strings are compared with equals and passed to
     * setRequestMethod.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface ReqType {
        String GET = "GET";
        String POST = "POST";
    }

    /**
     * Every request method compares the client field with OKHTTP only, so any other string, SYSTEM
     * included, selects the HttpURLConnection path.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface Client {
        String OKHTTP = "OKHTTP";
        String SYSTEM = "SYSTEM";
    }

    /**
     * onSuccess receives the response body; onFailure receives "request fail code:<status>" or an
     * exception message, which can be null. For the Async methods both run on the worker thread.
     */
    public interface OnRequestCallBack {
        void onSuccess(String response);

        void onFailure(String errMsg);
    }

    /**
     * Built on the first OkHttp request and reused after that; it is never rebuilt or closed here.
     */
    private OkHttpClient httpClient;
    /**
     * Used for URL encoding and decoding and for the system path's request body writer.
     */
    private static final String CHARSET = "UTF-8";
    /**
     * Default, so a new instance uses OkHttp until setClient changes it.
     */
    private String client = Client.OKHTTP;

    /**
     * Returns this for chaining. A null client makes the next request throw NullPointerException
     * at client.equals.
     */
    public AMSHttpClient setClient(String client) {
        this.client = client;
        return this;
    }

    /**
     * Sends no headers and no query, and passes a null callback, so the result comes back only as
     * the Response.
     */
    public Response get(String url) {
        if (client.equals(Client.OKHTTP)) {
            return requestOkHttpApi(ReqType.GET, url, null, null, null);
        } else {
            return requestSystemApi(ReqType.GET, url, null, null, null);
        }
    }

    /**
     * The data string is sent unchanged. On the OkHttp path a Content-Type header sets the body's
     * media type, with text/plain as the fallback; on the system path every header becomes a
     * request property.
     */
    public Response post(String url, String data, Map<String, String> headers) {
        if (client.equals(Client.OKHTTP)) {
            return requestOkHttpApi(ReqType.POST, url, data, headers, null);
        } else {
            return requestSystemApi(ReqType.POST, url, data, headers, null);
        }
    }

    /**
     * Returns at once; the result reaches the caller only through the callback on the new thread.
     */
    public void postAsync(String url, String data, Map<String, String> headers, OnRequestCallBack onRequestCallBack) {
        new Thread(() -> {
            if (client.equals(Client.OKHTTP)) {
                requestOkHttpApi(ReqType.POST, url, data, headers, onRequestCallBack);
            } else {
                requestSystemApi(ReqType.POST, url, data, headers, onRequestCallBack);
            }
        }, "AMSHttpClient-postAsync").start();
    }

    public Response get(String url, String data, Map<String, String> headers) {
        data = data == null ? "" : data;
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("data", data);
        url = appendQueryParams(url, dataMap);
        if (client.equals(Client.OKHTTP)) {
            return requestOkHttpApi(ReqType.GET, url, null, headers, null);
        } else {
            return requestSystemApi(ReqType.GET, url, null, headers, null);
        }
    }

    /**
     * Here data is split into separate parameters by jsonToMap, so "{\"a\":1,\"b\":\"x y\"}" adds
     * a=1 and b=x+y in HashMap order. Null or blank data leaves the URL unchanged.
     */
    public void getAsync(String url, String data, Map<String, String> headers, OnRequestCallBack onRequestCallBack) {
        new Thread(() -> {
            Map<String, String> map = jsonToMap(data);
            String requestUrl = appendQueryParams(url, map);
            if (client.equals(Client.OKHTTP)) {
                requestOkHttpApi(ReqType.GET, requestUrl, null, headers, onRequestCallBack);
            } else {
                requestSystemApi(ReqType.GET, requestUrl, null, headers, onRequestCallBack);
            }
        }, "AMSHttpClient-getAsync").start();
    }

    /**
     * A Map is used as the parameter map and a String is parsed by jsonToMap; any other type, null
     * included, adds no parameters. Map values must be Strings, since they are read as String when
     * encoded.
     */
    public <T> void getAsyncV2(String url, T data, Map<String, String> headers, OnRequestCallBack onRequestCallBack) {
        new Thread(() -> {
            Map<String, String> map = new HashMap<>();
            if (data instanceof Map<?, ?>) {
                // 对象转Map<String, String>
                @SuppressWarnings("unchecked")
                Map<String, String> tempMap = (Map<String, String>) data;
                // The caller's map is used directly; appendQueryParams only reads it.
                map = tempMap;
            } else if (data instanceof String) {
                // 传入的是String，转Map<String, String>
                map = jsonToMap(String.valueOf(data));
            }
            String requestUrl = appendQueryParams(url, map);
            if (client.equals(Client.OKHTTP)) {
                requestOkHttpApi(ReqType.GET, requestUrl, null, headers, onRequestCallBack);
            } else {
                requestSystemApi(ReqType.GET, requestUrl, null, headers, onRequestCallBack);
            }
        }, "AMSHttpClient-getAsyncV2").start();
    }

    public <T> void postAsyncV2(String url, T data, Map<String, String> headers, OnRequestCallBack onRequestCallBack) {
        new Thread(() -> {
            // Works on a copy, so the default Content-Type added below never appears in the
            // caller's map.
            Map<String, String> headersMap = headers == null ? new HashMap<>() : new HashMap<>(headers);
            if (!headersMap.containsKey("Content-Type")) {
                // The key check is case-sensitive, so a header stored as "content-type" does not
                // stop this default from being added.
                headersMap.put("Content-Type", "application/json; charset=utf-8");
            }
            // requestOkHttpApiV2 applies the header map. On this path Content-Type reaches
            // OkHttp only through the body's media type.
            if (client.equals(Client.OKHTTP)) {
                // Stays null only when the caller maps Content-Type to null, since otherwise the
                // default above is present.
                RequestBody requestBody = null;
                String contentType = headersMap.get("Content-Type");
                if (contentType != null) {
                    // These two content types build their own body. Any other value sends the
                    // serialized data under that content type.
                    if (contentType.contains("application/x-www-form-urlencoded")) {
                        // Each map entry becomes one form field, so "{\"a\":\"1\"}" gives the body
                        // a=1; data that is neither a Map nor a String gives an empty form.
                        Map<String, String> bodyMap = new HashMap<>();
                        FormBody.Builder builder = new FormBody.Builder();
                        if (data instanceof Map<?, ?>) {
                            @SuppressWarnings("unchecked")
                            Map<String, String> tempMap = (Map<String, String>) data;
                            bodyMap = tempMap;
                        } else if (data instanceof String) {
                            bodyMap = jsonToMap(String.valueOf(data));
                        }
                        for (Map.Entry<String, String> entry : bodyMap.entrySet()) {
                            builder.add(entry.getKey(), entry.getValue());
                        }
                        requestBody = builder.build();
                    } else if (contentType.contains("application/json")) {
                        // A Map is written by mapToJson with every value as a JSON string, a
                        // String is sent unchanged, and any other type gives an empty body.
                        String bodyJson = "";
                        if (data instanceof Map<?, ?>) {
                            @SuppressWarnings("unchecked")
                            Map<String, String> tempMap = (Map<String, String>) data;
                            bodyJson = mapToJson(tempMap);
                        } else if (data instanceof String) {
                            bodyJson = String.valueOf(data);
                        }
                        // The full header value, charset included, becomes the body's media type.
                        requestBody = RequestBody.create(MediaType.parse(contentType), bodyJson);
                    } else {
                        // serializeReqParams sends a String as-is, a Map as JSON, null as "" and
                        // anything else through String.valueOf.
                        requestBody = RequestBody.create(MediaType.parse(contentType), serializeReqParams(data));
                    }
                }
                requestOkHttpApiV2(ReqType.POST, url, requestBody, headersMap, onRequestCallBack);
            } else {
                // On this path Content-Type is only sent as a header and never changes the body
                // format, so a Map is written as JSON text even under a form content type.
                requestSystemApi(ReqType.POST, url, serializeReqParams(data), headersMap, onRequestCallBack);
            }
        }, "AMSHttpClient-postAsyncV2").start();
    }

    /**
     * 原始 map 转 json
     */
    private static String mapToJson(Map<String, String> map) {
        // Every value is written as a JSON string, and a null key or value becomes "" through
        // escapeJson. For example {a=1, b=null} gives {"a":"1","b":""} in map iteration order, and
        // an empty map gives {}.
        StringBuilder json = new StringBuilder();
        json.append("{");
        // Puts a comma before every entry except the first.
        boolean first = true;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (!first) {
                json.append(",");
            }
            json.append("\"").append(escapeJson(entry.getKey())).append("\":");
            String value = entry.getValue();
            json.append("\"").append(escapeJson(value)).append("\"");
            first = false;
        }
        json.append("}");
        return json.toString();
    }

    /**
     * 同时支持两种输入：
     * 1) JSON：{"k":"v","n":1,"b":true}  -> 转成 Map，value 统一转成字符串
     * 2) Query：k=v&a=1&b=2（支持 URL 编码）-> 转成 Map
     * 返回的 Map：key -> String, value -> String
     *
     * - 空值策略：
     *   - JSON：null -> ""
     *   - Query：没有 "=" 的项，value 为空串
     *
     * - 边缘场景：
     *   - JSON 解析失败会 catch（避免崩）
     *   - URLDecode 失败会回退用原始字符串（不影响主流程）
     */
    private static Map<String, String> jsonToMap(String json) {
        // Always returns a new map; null, blank or unparseable JSON input gives an empty one.
        Map<String, String> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        String trimmed = json.trim();
        if (trimmed.isEmpty()) {
            return map;
        }

        try {
            // JSON：走 org.json
            if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
                JSONObject jsonObject = new JSONObject(trimmed);
                for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                    String originKey = it.next();
                    // 直接取原值
                    Object value = jsonObject.opt(originKey);
                    // null / JSONObject.NULL 处理成 ""
                    String val = (value == null || value == JSONObject.NULL) ? "" : String.valueOf(value);
                    map.put(originKey, val);
                }
            } else {
                // Query：走 & 和 =
                String[] pairs = trimmed.split("&");
                for (String pair : pairs) {
                    if (pair == null || pair.isEmpty()) {
                        continue;
                    }
                    // Only the first = splits a pair, so "k=a=b" gives the value "a=b", and a pair
                    // without = gets "".
                    int idx = pair.indexOf('=');
                    String rawKey = idx >= 0 ? pair.substring(0, idx) : pair;
                    String rawValue = idx >= 0 ? pair.substring(idx + 1) : "";

                    // URLDecode key（兼容编码过的 key）
                    String originKey = rawKey;
                    try {
                        // URLDecoder turns + into a space and %xx escapes into characters; a
                        // malformed escape such as "%zz" throws, and the raw text is kept.
                        originKey = URLDecoder.decode(rawKey, CHARSET);
                    } catch (Exception ignored) {
                    }

                    // URLDecode value（Query 里必须解码，否则 a=x%20y 这种会错）
                    String originValue = rawValue;
                    try {
                        originValue = URLDecoder.decode(rawValue, CHARSET);
                    } catch (Exception ignored) {
                    }

                    // 丢空 key，避免脏数据
                    if (!originKey.isEmpty()) {
                        map.put(originKey, originValue);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "jsonToMap e:" + e.getMessage());
        }

        return map;
    }

    private static String appendQueryParams(String url, Map<String, String> queryProperties) {
        // Null or empty parameters return the URL unchanged, so no bare "?" is added.
        if (queryProperties == null || queryProperties.isEmpty()) return url;

        StringBuilder urlBuilder = new StringBuilder(url);
        boolean hasParams = url.contains("?");

        for (Map.Entry<String, String> entry : queryProperties.entrySet()) {
            if (hasParams) {
                urlBuilder.append("&");
            } else {
                urlBuilder.append("?");
                hasParams = true;
            }

            try {
                // Keys and values are form-encoded as UTF-8 and a null value becomes "a=". UTF-8
                // is a charset every Java platform must support.
                urlBuilder.append(URLEncoder.encode(entry.getKey(), CHARSET))
                        .append("=")
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), CHARSET));
            } catch (UnsupportedEncodingException e) {
                Log.d(TAG, "appendQueryParams: " + e.getMessage());
            }
        }

        return urlBuilder.toString();
    }

    /**
     * The Map cast is unchecked, so keys and values that are not Strings throw ClassCastException
     * when mapToJson reads them.
     */
    private static <T> String serializeReqParams(T data) {
        if (data == null) return "";

        if (data instanceof String) {
            return (String) data;
        }

        if (data instanceof Map) {
            return mapToJson((Map<String, String>) data);
        }

        // Any other object uses its toString, so Integer 5 is sent as "5".
        return String.valueOf(data);
    }

    /**
     * 手动转义 JSON 字符串
     */
    private static String escapeJson(String s) {
        // Null maps to "", so null map keys and values appear as empty JSON strings.
        if (s == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\':
                    out.append("\\\\");
                    break;
                case '"':
                    out.append("\\\"");
                    break;
                case '\b':
                    out.append("\\b");
                    break;
                case '\f':
                    out.append("\\f");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        String hex = Integer.toHexString(c);
                        out.append("\\u");
                        for (int k = hex.length(); k < 4; k++) {
                            out.append('0');
                        }
                        out.append(hex);
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }

    /**
     * OKHTTP client
     */
    private Response requestOkHttpApi(String reqType, String url, String data, Map<String, String> headMap, OnRequestCallBack onRequestCallBack) {
        // 创建 OkHttpClient 对象
        if (httpClient == null) {
            httpClient = newClient();
        }
        // 创建 Request 对象
        Request.Builder builder = new Request.Builder();
        // Fallback body type when the headers carry no Content-Type. That header is taken out of
        // the map and used only for a POST body, so on a GET it is never sent.
        String contentType = "text/plain; charset=utf-8";
        if (headMap != null) {
            for (Map.Entry<String, String> head : headMap.entrySet()) {
                if (head.getKey().equals("Content-Type")) {
                    contentType = head.getValue();
                } else {
                    // header() replaces any earlier value under the same name.
                    builder.header(head.getKey(), head.getValue());
                }
            }
        }
        Request request;
        if (reqType.equals(ReqType.POST)) {
            // 请求体的内容类型取自 Content-Type 头
            MediaType mediaType = MediaType.parse(contentType);
            // 创建请求体
            RequestBody requestBody = RequestBody.create(mediaType, data == null ? "" : data);
            request = builder.url(url).post(requestBody).build();
        } else {
            request = builder.url(url).build();
        }

        // 发起请求并处理响应
        int code = 0;
        boolean isSuccessful;
        String result = "";
        // try-with-resources closes the response and its body once the text has been read.
        try (okhttp3.Response okHttpResponse = httpClient.newCall(request).execute()) {
            // Only a 2xx response counts as success for the callback, and only its body is read.
            // Any other status gives onFailure with "request fail code:<code>", like the system
            // path; an IOException gives onFailure with its message, which can be null.
            isSuccessful = okHttpResponse.isSuccessful();
            code = okHttpResponse.code();
            String responseData = "request fail code:" + code;
            if (isSuccessful) {
                ResponseBody responseBody = okHttpResponse.body();
                responseData = responseBody.string();
            }
            result = responseData;
        } catch (IOException e) {
            isSuccessful = false;
            result = e.getMessage();
        }
        if (isSuccessful) {
            if (onRequestCallBack != null) {
                onRequestCallBack.onSuccess(result);
            }
        } else {
            if (onRequestCallBack != null) {
                onRequestCallBack.onFailure(result);
            }
        }
        // Response.isSuccessful is true only for status 200, while the callback accepts any 2xx,
        // so a 204 calls onSuccess but returns isSuccessful false. An IOException leaves the code
        // at 0.
        return new Response(code, result, code == 200);
    }

    /**
     * Takes a body already built by postAsyncV2; a GET ignores requestBody.
     */
    private Response requestOkHttpApiV2(String reqType, String url, RequestBody requestBody, Map<String, String> headMap, OnRequestCallBack onRequestCallBack) {
        // 创建 OkHttpClient 对象
        if (httpClient == null) {
            httpClient = newClient();
        }
        // 创建 Request 对象
        Request request;
        Request.Builder builder = new Request.Builder();
        if (headMap != null) {
            for (Map.Entry<String, String> head : headMap.entrySet()) {
                if (!head.getKey().equals("Content-Type")) {
                    builder.header(head.getKey(), head.getValue());
                }
            }
        }
        if (reqType.equals(ReqType.POST)) {
            request = builder.url(url).post(requestBody).build();
        } else {
            request = builder.url(url).build();
        }

        // 发起请求并处理响应
        int code = 0;
        boolean isSuccessful;
        String result = "";
        // Response handling is the same as in requestOkHttpApi. headMap is applied to the
        // request except Content-Type, which comes from the body.
        try (okhttp3.Response okHttpResponse = httpClient.newCall(request).execute()) {
            isSuccessful = okHttpResponse.isSuccessful();
            code = okHttpResponse.code();
            String responseData = "request fail code:" + code;
            if (isSuccessful) {
                ResponseBody responseBody = okHttpResponse.body();
                responseData = responseBody.string();
            }
            result = responseData;
        } catch (IOException e) {
            isSuccessful = false;
            result = e.getMessage();
        }
        if (isSuccessful) {
            if (onRequestCallBack != null) {
                onRequestCallBack.onSuccess(result);
            }
        } else {
            if (onRequestCallBack != null) {
                onRequestCallBack.onFailure(result);
            }
        }
        return new Response(code, result, code == 200);
    }

    /**
     * URLConnection client
     */
    private Response requestSystemApi(String reqType, String url, String data, Map<String, String> headMap, OnRequestCallBack onRequestCallBack) {
        HttpURLConnection httpURLConnection = null;
        int code = 0;
        boolean isSuccessful;
        String responseStr = "";
        InputStream is  = null;
        ByteArrayOutputStream result = null;
        try {
            HttpsTrustManager.verifyHttpURLConnection();
            //创建URL
            URL requestUrl = new URL(url);
            //打开连接
            httpURLConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(requestUrl.openConnection());
            //设置请求类型

            httpURLConnection.setRequestMethod(reqType);
            // 10-second connect and read timeouts, the same as OkHttp's; no write timeout is set
            // on this path.
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setReadTimeout(10000);
            // Every header, Content-Type included, becomes a request property, and a repeated key
            // replaces the earlier value.
            if (headMap != null) {
                for (Map.Entry<String, String> head : headMap.entrySet()) {
                    httpURLConnection.setRequestProperty(head.getKey(), head.getValue());
                }
            }
            httpURLConnection.setDoInput(true);
            httpURLConnection.setUseCaches(false);
            if (reqType.equals(ReqType.POST)) {
                httpURLConnection.setDoOutput(true);
                // A POST with null data writes no body. Writing the body opens the connection, so
                // the later connect() call has no effect.
                if(data!=null) {
                    OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream(), CHARSET);
                    out.write(data);
                    out.flush();
                    out.close();
                }
            }

            httpURLConnection.connect();
            code = httpURLConnection.getResponseCode();// 获取状态码
            // Only status 200 reads the body, so 201 or 204 gives onFailure with "request fail
            // code:201" or "request fail code:204", unlike the OkHttp path, which accepts any 2xx.
            if (code == HttpURLConnection.HTTP_OK) {
                is = httpURLConnection.getInputStream();
                isSuccessful = true;
                result = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    result.write(buffer, 0, len);
                }
                // ByteArrayOutputStream.toString() decodes with the platform default charset, not
                // CHARSET.
                responseStr = result.toString();
            } else {
                isSuccessful = false;
                responseStr = "request fail code:" + httpURLConnection.getResponseCode();
            }
        } catch (MalformedURLException e) {
            isSuccessful = false;
            responseStr = e.getMessage();
            e.printStackTrace();

        } catch (IOException e) {
            isSuccessful = false;
            responseStr = e.getMessage();
            e.printStackTrace();
        } finally {
            // Streams are closed and the connection is disconnected whether the request succeeded
            // or failed.
            try {
                if (result != null) result.close();
                if (is != null) is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (httpURLConnection != null) httpURLConnection.disconnect();
        }
        if (isSuccessful) {
            if (onRequestCallBack != null) {
                onRequestCallBack.onSuccess(responseStr);
            }
        } else {
            if (onRequestCallBack != null) {
                onRequestCallBack.onFailure(responseStr);
            }
        }
        // The code stays 0 when the request failed before any status was read.
        return new Response(code, responseStr, code == 200);
    }

    /**
     * Mutable result holder: message is the body on success and the failure text otherwise, and
     * isSuccessful is true only for status 200.
     */
    public static final class Response {
        public int code;
        public String message;
        public boolean isSuccessful;

        public Response(int code, String message, boolean isSuccessful) {
            this.code = code;
            this.message = message;
            this.isSuccessful = isSuccessful;
        }
    }

    /**
     * 10-second connect and read timeouts and a 60-second write timeout. DNS goes through
     * AMSDnsOkHttp, and HttpsTrustManager.verifyOkhttp is applied only when
     * SystemUtils.isLollipop() returns true.
     */
    private OkHttpClient newClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS);
        builder.dns(new AMSDnsOkHttp());
        if (SystemUtils.isLollipop()) {
            HttpsTrustManager.verifyOkhttp(builder);
        }
        return builder.build();
    }
}
