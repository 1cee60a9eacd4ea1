/*
 * Holds one untyped data object, which readers must cast back to whatever type the writing code
 * stored.
 */
package com.cymevia.securecomm.ui2.view.holder;

public class FileMessageHolder {

    public Object data;
}
