/*
 * Starts ServiceStartOnBoot after the device boots, including on the quick-boot power-on action,
 * unless an instance is already running.
 */
package com.cymevia.securecomm.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BroadcastReceiverOnBootComplete extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent bootServiceIntent = new Intent(context, ServiceStartOnBoot.class);

        // Actions are matched ignoring case; any other action is ignored.
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
            // From Android O a background start needs startForegroundService, after which the
            // service must call startForeground, which its onCreate does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (ServiceStartOnBoot.instance == null) {
                    context.startForegroundService(bootServiceIntent);
                }
            } else {
                if (ServiceStartOnBoot.instance == null) {
                    context.startService(bootServiceIntent);
                }
            }
        } else if (intent.getAction().equalsIgnoreCase("android.intent.action.QUICKBOOT_POWERON")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (ServiceStartOnBoot.instance == null) {
                    context.startForegroundService(bootServiceIntent);
                }
            } else {
                if (ServiceStartOnBoot.instance == null) {
                    context.startService(bootServiceIntent);
                }
            }
        }
    }
}
