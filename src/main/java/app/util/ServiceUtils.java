/*
 * Reports whether a service class is running by comparing its fully qualified name with each
 * running service the ActivityManager lists; a null context returns false.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

public class ServiceUtils  {
    public static boolean isServiceRunning(Context context, final Class<?> service) {
        if(context != null) {
            ActivityManager manager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for the whole list rather than a capped count.
            for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (service.getName().equals(info.service.getClassName())) {
                    Log.d("Acme_mqtt", "isServiceRunning service name = " + info.service.getClassName()) ;
                    return true;
                }
            }
        }
        return false;
    }

}
