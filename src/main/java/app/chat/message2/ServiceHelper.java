/*
 * Holds the bound service binder in a static field shared by the whole process, so background
 * tasks can reach it without their own binding. setService casts and stores the binder, and
 * getService hands it back or throws RemoteException while none is set. isServiceRunning asks the
 * ActivityManager whether a service with the given class is running.
 */
package app.chat.message2;

import android.app.ActivityManager;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import app.newscenter.service.NewsCenterBinder;
import app.newscenter.service.NewsCenterBinderContract;

public class ServiceHelper {
    public static NewsCenterBinderContract service;

    public static void init() {
    }

    public static void setService(IBinder service) {
        ServiceHelper.service = (NewsCenterBinderContract) service;
    }

    public static NewsCenterBinder getService() throws RemoteException {
        if (service != null) {
            return (NewsCenterBinder) service;
        } else {
            throw new RemoteException();
        }
    }

    public static boolean isServiceBound() {
        return service != null;
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares fully qualified class names. Passing Integer.MAX_VALUE puts no practical limit
        // on the number of running services returned.
        for (ActivityManager.RunningServiceInfo myService : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.getName().equals(myService.service.getClassName())) {
                Log.d("tag_extra", new StringBuilder("Service check: ").append(serviceName.getCanonicalName()).append(" found").toString());

                return true;
            }
        }

        Log.d("tag_extra", new StringBuilder("Service check: ").append(serviceName.getCanonicalName()).append(" not found").toString());

        return false;
    }
}
