package com.cymevia.securecomm.api.account.data;

/**
 * Desktops waiting for authorization. The getter returns the stored array itself.
 */
public class NewDesktopDatas extends DefaultData {
    private NewDesktopData[] desktops;

    public NewDesktopData[] getDesktops() {
        return desktops;
    }
}
