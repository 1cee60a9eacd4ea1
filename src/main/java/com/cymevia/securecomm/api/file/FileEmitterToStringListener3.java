/*
 * Feeds an AccountManager response into an RxJava ObservableEmitter: a successful result goes out
 * as its toString() text and then the stream completes, while a failed request ends the stream
 * with that exception.
 */
package com.cymevia.securecomm.api.file;

import com.cymevia.securecomm.api.account.AccountManager;

import io.reactivex.rxjava3.core.ObservableEmitter;

/**
 * Forwards the response as its string form to the emitter.
 */
class FileEmitterToStringListener3 implements AccountManager.OnResponseListener {

    final FileManager fileManager;
    final ObservableEmitter emitter;

    FileEmitterToStringListener3(FileManager manager, ObservableEmitter emitter) {
        fileManager = manager;
        this.emitter = emitter;
    }

    @Override
    public void onRequestSuccess(Object result) {
        // With a null result this line throws NullPointerException, which leaves the emitter
        // without an item or completion.
        emitter.onNext(result.toString());
        emitter.onComplete();
    }

    @Override
    public void onRequestFail(Exception err) {
        emitter.onError(err);
    }
}
