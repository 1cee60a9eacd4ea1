/*
 * Holds a contact-list section header's text and status image views.
 */
package com.cymevia.securecomm.ui.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class ContactSectionHolder {

    public TextView textSection;
    public ImageView status;

}
