package com.dalretro.network.common;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class DefaultObserver<T> implements Observer<T> {
    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T response) {
        onSuccess(response);
    }

    @Override
    public void onError(Throwable e) {
        throw new UnsupportedOperationException("issue 7: network jobs");
    }

    @Override
    public void onComplete() {
    }

    public abstract void onSuccess(T response);
}
