package com.dalretro.network.common;

import android.app.Activity;

import io.reactivex.ObservableTransformer;

public class ProgressUtils {
    public static <T> ObservableTransformer<T, T> applyProgressBar(Activity activity) {
        throw new UnsupportedOperationException("issue 7: network jobs");
    }
}
