package com.ixrator.psengine;

import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Reads the device serial by reflection; any failure gives null.
 */
public final class DeviceSerial {

    /**
     * Get the serial number of this device.
     *
     * @return serial number or null if not available
     */
    public static String getSerial() {
        String serial = null;

        // Below API 9 the serial comes from the ro.serialno property through SystemProperties.get.
        // Later levels read Build.SERIAL.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            // Parameter types of the method we want to find
            final Class[] parameterTypes = new Class[]{ String.class };

            try {
                // Figure out which class and method to use,
                // find is through reflection
                Class c = Class.forName("android.os.SystemProperties");
                java.lang.reflect.Method get = c.getMethod("get", parameterTypes);

                // Invoke the getter with the property key
                Object[] params = new Object[]{ "ro.serialno" };
                // get is static, so no instance is passed.
                serial = (String) get.invoke(null, params);
            }
            catch (Exception e) {
                serial = null;
            }
        } else {
            try {
                // First, figure out which build field we need
                Class buildClass = Class.forName("android.os.Build");
                // SERIAL is static, so no instance is passed.
                Field serialField = buildClass.getField("SERIAL");

                // Second, read the static field value
                serial = serialField.get(null).toString();
            }
            catch (Exception e) {
                // Nothing we can do then
            }
            // SERIAL might be *unknown*
            if (serial != null && serial.equals("unknown")) {
                // Only this branch maps "unknown" to null.
                serial = null;
            }
        }

        if (serial != null) {
            // Found serial number, let's log it out
            Log.d("Serial", serial);
        }

        return serial;
    }
}
