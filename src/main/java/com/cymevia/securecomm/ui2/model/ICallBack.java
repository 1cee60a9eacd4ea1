/*
 * Success-or-failure callback. onSuccess carries an untyped result that the receiver must cast.
 */
package com.cymevia.securecomm.ui2.model;

public interface ICallBack {
    void onSuccess(Object data);
    void onFail();
}
