/*
 * Empty marker class with no fields or methods.
 */
package com.cymevia.securecomm.ui2.model;

public class EmptyStateItem {
}
