/*
 * Lists four authentication modes; the constructor's int is not kept as a property.
 */
package com.cymevia.securecomm.ui2.pay.data

enum class AuthMode(mode: Int) {
    SIGN_UP(0),
    SIGN_IN(1),
    GET_TOKEN(2),
    RESET_AUTH(3);
}
