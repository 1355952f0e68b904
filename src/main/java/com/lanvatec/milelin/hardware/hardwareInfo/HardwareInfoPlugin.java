/*
 * Serves the Flutter method channel "hardware_info" with device, process and startup data.
 * onMethodCall answers the platform version and startup timings on the calling thread, and hands
 * every other query to runAsync, which runs it on one shared background thread and posts the
 * success or error back to the main looper. The context and channel are set in onAttachedToEngine,
 * so any handler that reads the context needs attach to have run first. GPU text comes from the
 * native library loaded in the static block and is cached in shared preferences. Memory figures
 * come from ActivityManager for this process, and CPU parts come from /proc/cpuinfo.
 */
package com.lanvatec.milelin.hardware.hardwareInfo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import com.lanvatec.milelin.hardware.hardwareInfo.yearclass.StartUpInfo;
import com.lanvatec.milelin.hardware.hardwareInfo.yearclass.YearClass;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HardwareInfoPlugin implements FlutterPlugin, MethodCallHandler {
  // Used to load the 'hardware' library on application startup.
  static {
    // The library must be loaded before stringFromJNI can run, and loading it here means a missing
    // library fails when this class is first initialized.
    System.loadLibrary("hardware");
  }

  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private MethodChannel channel;
  /**
   * This is the application context taken on attach; the memory, GPU cache, browser-version and
   * year-class handlers read it.
   */
  private Context context;
  /**
   * Flutter results are answered on the main thread, so runAsync posts its callbacks through this
   * handler bound to the main looper.
   */
  private final Handler mMainHandler = new Handler(Looper.getMainLooper());

  /// IO线程池：用于 IO/PSS 等阻塞操作，避免阻塞主线程
  private static final ExecutorService sIoExecutor =
      Executors.newSingleThreadExecutor(r -> {
        // There is a single worker thread, so queued tasks run one at a time in the order they
        // were submitted.
        Thread t = new Thread(r, "HardwareInfoPlugin-IO");
        t.setPriority(Thread.NORM_PRIORITY - 1); // 略低于默认优先级
        return t;
      });

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    context =  flutterPluginBinding.getApplicationContext();
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "hardware_info");
    // The handler is registered only after the channel exists, so no call can arrive before both
    // fields are set.
    channel.setMethodCallHandler(this);}
  @Override
  public void onMethodCall(MethodCall call, Result result) {
    switch (call.method) {
      case "getPlatformVersion":
        // 快速方法，可同步返回
        result.success("Android " + android.os.Build.VERSION.RELEASE);
        return;

      case "getStarUpTimes":
        // 快速方法，可同步返回
        result.success(getStarUpTimes());
        return;

      case "getMemoryStats":
        // The handlers below do binder, file, JNI or preference work, so they run off the main
        // thread through runAsync.
        runAsync(result, this::getMemoryStats);
        return;

      case "getPssMemory":
        runAsync(result, this::getPassMemory);
        return;

      case "getGPUInfo":
        runAsync(result, this::getGPUInfo);
        return;

      case "getChromeVersion":
        runAsync(result, this::getChromeVersion);
        return;

      case "getSocModel":
        runAsync(result, this::getSocModel);
        return;

      case "getCpuParts":
        runAsync(result, this::getCpuParts);
        return;

      case "getYearClass":
        // The lambda reads the context field when it runs on the worker thread, not when the call
        // arrives.
        runAsync(result, () -> YearClass.get(context));
        return;

      default:
        result.notImplemented();
    }
  }

  /** 在 IO 线程池执行任务，结果通过 mainHandler 回调给 Flutter */
  private void runAsync(Result result, Callable<Object> task) {
    sIoExecutor.execute(() -> {
      Object value;
      try {
        // Any Exception from the task turns into a "native_error" result carrying its message.
        // value is definitely assigned once the catch returns, so the posted lambda can capture
        // it.
        value = task.call();
      } catch (Exception e) {
        mMainHandler.post(() -> result.error("native_error", e.getMessage(), null));
        return;
      }
      mMainHandler.post(() -> result.success(value));
    });
  }

  /** SoC/芯片/硬件信息（含 MediaTek 检测） */
  private Map<String, String> getSocModel() {
    // All five keys are always present. On API levels below S, the soc_* fields are empty strings
    // because those Build fields do not exist there.
    HashMap<String, String> descriptionMap = new HashMap<>(5);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      descriptionMap.put("soc_model", safe(Build.SOC_MODEL));
      descriptionMap.put("soc_manufacturer", safe(Build.SOC_MANUFACTURER));
    } else {
      descriptionMap.put("soc_model", "");
      descriptionMap.put("soc_manufacturer", "");
    }
    descriptionMap.put("hardware", safe(Build.HARDWARE));
    descriptionMap.put("manufacturer", safe(Build.MANUFACTURER));
    boolean mtk = detectMtkDevice();
    descriptionMap.put("is_mtk_device", String.valueOf(mtk));
    return descriptionMap;
  }

  private static boolean detectMtkDevice() {
    // A hardware string such as "MT6789" lowercases to "mt6789" and matches at once. Otherwise, on
    // S and later, the SoC manufacturer string is checked.
    String hardware = safe(Build.HARDWARE);
    if (hardware.toLowerCase().startsWith("mt")) {
      return true;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      String socManufacturer = safe(Build.SOC_MANUFACTURER);
      if (socManufacturer.toLowerCase().contains("mediatek")) {
        return true;
      }
    }
    return false;
  }

  private static String safe(String s) {
    // Mapping null to "" keeps nulls out of the returned map and lets callers call toLowerCase
    // without a null check.
    return s != null ? s : "";
  }

  private Map<String,Long> getStarUpTimes() {
    Map<String,Long> hardWareInfoMap = new HashMap<>();
    // These are whatever the static StartUpInfo fields hold at the moment of the call, boxed as
    // Long.
    hardWareInfoMap.put("app_launch_time", StartUpInfo.appLaunchTime);
    hardWareInfoMap.put("application_create_time", StartUpInfo.applicationCreateTime);
    hardWareInfoMap.put("activity_resume_time", StartUpInfo.activityResumeTime);
    hardWareInfoMap.put("activity_on_resume_num", StartUpInfo.activityOnResumeNum);

    return hardWareInfoMap;
  }

  public String getPassMemory(){
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    // The request names one pid, so the returned array has exactly one element.
    Debug.MemoryInfo memoryInfo = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()})[0];
    // The total PSS is in kilobytes and is returned as a decimal string.
    return ""+memoryInfo.getTotalPss();
  }

  public Map<String,String> getMemoryStats() {

    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    Debug.MemoryInfo memoryInfo = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()})[0];

    // The keys and values of this map are defined by the platform's
    // Debug.MemoryInfo.getMemoryStats.
    return memoryInfo.getMemoryStats();
  }


  /**
   * Stored in the "FlutterSharedPreferences" file; the "flutter." prefix matches the key layout
   * the Dart shared_preferences plugin reads.
   */
  private static final String PLUGIN_KEY = "flutter.gpu";

  public void saveGPUInfo(String info) {
    final SharedPreferences sharedPreferences = context.getSharedPreferences(
            "FlutterSharedPreferences", Context.MODE_PRIVATE);

    // apply writes to disk in the background, but a later read in this process sees the new value
    // at once.
    sharedPreferences
            .edit()
            .putString(PLUGIN_KEY, info)
            .apply();
  }

  public String getGPUSavedInfo() {

    final SharedPreferences sharedPreferences =
            context.getSharedPreferences(
                    "FlutterSharedPreferences", Context.MODE_PRIVATE);

    return sharedPreferences.getString(PLUGIN_KEY, "");

  }

  public String getGPUInfo() {

    String savedInfo = getGPUSavedInfo();
    // A cached non-empty string skips the native call.
    if (savedInfo != null && !savedInfo.isEmpty()) {
      return savedInfo;
    }

    // 同步实现，由 runAsync 放入 IO 线程池调用。
    String gpuInfo = stringFromJNI();

    // Even an empty native result is saved, and because empty counts as absent, the native call
    // repeats on each request until it returns text.
    saveGPUInfo(gpuInfo);

    return gpuInfo;
  }

  /** Chrome 版本（在 IO 线程池调用） */
  private String getChromeVersion(){
    PackageInfo pInfo;
    try {
      // Only the browser package named here is queried; if it is not installed the result is "".
      pInfo = context.getPackageManager().getPackageInfo("com.android.chrome", 0);
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
    // versionName can be null, in which case null is sent back to Flutter.
    return pInfo.versionName;
  }

  /**
   * 从 /proc/cpuinfo 的 "CPU part" 字段获取所有核的 part。
   */
  private List<String> getCpuParts() {
    List<String> parts = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
      String line;
      String prefix = "CPU part";
      // Each matching line adds one entry in file order, and duplicates are kept; for example "CPU
      // part : 0x1" yields "0x1".
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        if (!line.startsWith(prefix)) continue;
        int colon = line.indexOf(':');
        if (colon < 0) continue;
        String value = line.substring(colon + 1).trim();
        if (!value.isEmpty()) parts.add(value);
      }
    } catch (Exception ignored) {
      // 读失败或格式异常时返回已解析的、或空列表
    }
    // On a read error, the entries parsed so far are returned, possibly an empty list.
    return parts;
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // Only the handler is cleared here; the context and the worker thread remain.
    channel.setMethodCallHandler(null);
  }

  /**
   * A native method that is implemented by the 'hardware' native library,
   * which is packaged with this application.
   */
  public native String stringFromJNI();

}
