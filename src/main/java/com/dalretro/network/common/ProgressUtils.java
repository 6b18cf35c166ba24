package com.dalretro.network.common;

import android.app.Activity;
import android.app.ProgressDialog;

import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class ProgressUtils {
    /**
     * Shows a progress dialog on the activity while the request runs and hides it at the end;
     * without an activity the request runs as it is.
     */
    public static <T> ObservableTransformer<T, T> applyProgressBar(Activity activity) {
        if (activity == null) {
            return upstream -> upstream;
        }
        ProgressDialog[] dialog = new ProgressDialog[1];
        return upstream -> upstream
                .doOnSubscribe(d -> dialog[0] = ProgressDialog.show(activity, null, null))
                .subscribeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> dialog[0].dismiss());
    }
}
