/*
 * Enumerates four phone list modes; the constants carry no data or behavior.
 */
package com.cymevia.securecomm.ui.util;

public enum PhoneMode {
    CONTACT_LIST, CHAT_LIST, FAVIORITE, GROUP_CONTACT
}
