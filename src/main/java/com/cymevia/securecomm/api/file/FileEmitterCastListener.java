/*
 * Adapts an AccountManager response callback to an RxJava ObservableEmitter: on success the result
 * is emitted as one String item and the stream completes, and on failure the exception becomes the
 * stream's error.
 */
package com.cymevia.securecomm.api.file;

import com.cymevia.securecomm.api.account.AccountManager;

import io.reactivex.rxjava3.core.ObservableEmitter;

/**
 * Forwards the response, cast to a String, to the emitter.
 */
class FileEmitterCastListener implements AccountManager.OnResponseListener {

    final FileManager fileManager;
    final ObservableEmitter emitter;

    FileEmitterCastListener(FileManager manager, ObservableEmitter emitter) {
        fileManager = manager;
        this.emitter = emitter;
    }

    @Override
    public void onRequestSuccess(Object result) {
        // The cast accepts only a String or null; a result of any other type throws
        // ClassCastException here, before anything is emitted.
        emitter.onNext((String) result);
        emitter.onComplete();
    }

    @Override
    public void onRequestFail(Exception err) {
        emitter.onError(err);
    }
}
