/*
 * An abstract RxJava observer that hands each emitted item to the subclass's onSuccess, only logs
 * errors under the tag DefaultObserver, and does nothing on subscribe or completion.
 */
package com.dalretro.network.common;

import android.util.Log;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class DefaultObserver<T> implements Observer<T> {
    private static final String TAG = "DefaultObserver";

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T response) {
        onSuccess(response);
    }

    @Override
    public void onError(Throwable e) {
        // A subclass learns of a failure only if it overrides this method.
        Log.e(TAG, "request failed", e);
    }

    @Override
    public void onComplete() {
    }

    public abstract void onSuccess(T response);
}
