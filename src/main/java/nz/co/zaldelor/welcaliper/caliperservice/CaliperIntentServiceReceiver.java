/*
 * Starts CaliperIntentService whenever a broadcast reaches this receiver, ignoring the intent's
 * action and extras.
 */
package nz.co.zaldelor.welcaliper.caliperservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CaliperIntentServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent mIntent = new Intent(context, CaliperIntentService.class);
        context.startService(mIntent);

    }
}
