/*
 * Refreshes both banners of the main activity when network connectivity changes. A connectivity
 * broadcast that is not the replayed sticky one calls adjustBanner for indices 0 and 1, but only
 * while MainActivity has an instance. Any exception is caught and logged at level 0 rather than
 * leaving onReceive.
 */
package it.velvitra.scribbles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class ConnectivityReceiver extends BroadcastReceiver {
    private short logLevel = 9;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            logLevel = AppLogger.getLogLevel(context, "ConnectivityReceiver");

            // The entry is logged at level 2 or lower, whatever the configured level.
            AppLogger.log(context, AppLogger.formatMessage("ConnectivityReceiver", "onReceive", ""), (short)Math.min(logLevel, 2));

            if (intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION) &&
                    !isInitialStickyBroadcast()) {
                AppLogger.log(context, AppLogger.formatMessage("ConnectivityReceiver", "onReceive", "Aggiorno la Connessione"), logLevel);

                if (MainActivity.getInstance() != null) {
                    MainActivity.getInstance().adjustBanner(0);
                    MainActivity.getInstance().adjustBanner(1);
                }
            }
        } catch (Exception e) {
            AppLogger.log (context, AppLogger.formatMessage ("ConnectivityReceiver", "onReceive", "Errore: " + e.getMessage()), (short)0);
        }
    }
}
