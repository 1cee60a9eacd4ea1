/*
 * Holds the container and message text of an empty-list view, both public and null until assigned.
 */
package com.cymevia.securecomm.ui2.view.holder;

import android.view.ViewGroup;
import android.widget.TextView;

public class EmptyStateHolder {
    public ViewGroup emptyFrame;
    public TextView emptyTextView;
}
