/*
 * Turns an AccountManager success into a single String item followed by completion on an RxJava
 * ObservableEmitter, using the result's toString(), and turns a failure into the emitter's error
 * signal.
 */
package com.cymevia.securecomm.api.file;

import com.cymevia.securecomm.api.account.AccountManager;

import io.reactivex.rxjava3.core.ObservableEmitter;

/**
 * Forwards the response as its string form to the emitter.
 */
class FileEmitterToStringListener2 implements AccountManager.OnResponseListener {

    final FileManager fileManager;
    final ObservableEmitter emitter;

    FileEmitterToStringListener2(FileManager manager, ObservableEmitter emitter) {
        fileManager = manager;
        this.emitter = emitter;
    }

    @Override
    public void onRequestSuccess(Object result) {
        // toString() is called on the result directly, so a null result throws
        // NullPointerException and nothing is emitted.
        emitter.onNext(result.toString());
        emitter.onComplete();
    }

    @Override
    public void onRequestFail(Exception err) {
        emitter.onError(err);
    }
}
