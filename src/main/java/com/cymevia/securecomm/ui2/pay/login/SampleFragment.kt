/*
 * Declares two private argument key constants and nothing else.
 */
package com.cymevia.securecomm.ui2.pay.login

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
