/*
 * Shows toast messages through one cached Toast. The first call creates it from
 * SystemUtils.getContext(), and later calls reset its text and duration and show the same object
 * again.
 */
package com.jalbetec.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    private static Toast toast;


    public static void showToast(String msg) {
        showToast(SystemUtils.getContext(), msg, Toast.LENGTH_SHORT);
    }

    public static void showToastLong(String msg) {
        showToast(SystemUtils.getContext(), msg, Toast.LENGTH_LONG);
    }

    public static void showToast(String msg, int duration) {
        showToast(SystemUtils.getContext(), msg, duration);
    }

    private static void showToast(Context context, String msg, int duration) {
        // Nothing is shown when no context is available. If reusing the cached toast throws, a
        // fresh one-off toast is shown instead, and the cached one is kept.
        if (context != null) {
            try {
                if (toast == null) {
                    toast = Toast.makeText(context, msg, duration);
                } else {
                    toast.setDuration(duration);
                    toast.setText(msg);
                }

                toast.show();
            } catch (Exception e) {
                Toast.makeText(context, msg, duration).show();
                e.printStackTrace();
            }
        }
    }

}
