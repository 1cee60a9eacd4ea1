/*
 * Bridges an AccountManager response callback to an RxJava ObservableEmitter: on success the
 * result's toString() text is emitted as the only item before completion, and on failure the
 * exception is passed on as the error.
 */
package com.cymevia.securecomm.api.file;

import com.cymevia.securecomm.api.account.AccountManager;

import io.reactivex.rxjava3.core.ObservableEmitter;

/**
 * Forwards the response as its string form to the emitter.
 */
class FileEmitterToStringListener implements AccountManager.OnResponseListener {

    final FileManager fileManager;
    final ObservableEmitter emitter;

    FileEmitterToStringListener(FileManager manager, ObservableEmitter emitter) {
        fileManager = manager;
        this.emitter = emitter;
    }

    @Override
    public void onRequestSuccess(Object result) {
        // A null result throws NullPointerException here, so neither onNext nor onComplete runs.
        emitter.onNext(result.toString());
        emitter.onComplete();
    }

    @Override
    public void onRequestFail(Exception err) {
        emitter.onError(err);
    }
}
