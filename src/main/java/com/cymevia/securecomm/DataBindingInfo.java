/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.cymevia.securecomm;

public class DataBindingInfo {
}
