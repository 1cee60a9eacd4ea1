/*
 * Empty class with no fields or methods, so its instances carry no data.
 */
package com.cymevia.securecomm.ui2.model;

public class SearchBarItem {
}
