/*
 * Reacts to the broadcast that closes system dialogs: when its "reason" extra names the Home or
 * recent-apps key, the key is logged and ScribblesHelper's background flag is set.
 */
package it.velvitra.scribbles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by UtilityDialogs.startHomeWatcher for ACTION_CLOSE_SYSTEM_DIALOGS. The Home and
 * recent-apps keys mark the app as gone to the background.
 */
public class HomeKeyReceiver extends BroadcastReceiver {
    private short logLevel = 9;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            logLevel = AppLogger.getLogLevel(context, "HomeKeyReceiver");

            // Math.min keeps this receipt line at level 2 even for an excluded class (level 10),
            // so it reaches the log file whenever level_log is 2 or more.
            AppLogger.log(context, AppLogger.formatMessage("HomeKeyReceiver", "onReceive", ""), (short) Math.min(logLevel, 2));

            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                String reason = intent.getStringExtra("reason");
                if ("homekey".equals(reason) || "recentapps".equals(reason)) {
                    AppLogger.log(context, AppLogger.formatMessage("HomeKeyReceiver", "onReceive", "Pulsante premuto: " + reason), logLevel);
                    ScribblesHelper.setBackgroundFlag(true);
                }
            }
        } catch (Exception e) {
            AppLogger.log(context, AppLogger.formatMessage("HomeKeyReceiver", "onReceive", "Errore: " + e.getMessage()), (short) 0);
        }
    }
}
