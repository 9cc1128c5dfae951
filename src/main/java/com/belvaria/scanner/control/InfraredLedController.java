/*
 * Drives an infrared LED through a system service reached only by reflection, and switches a
 * file-backed flash setting. On class initialization a static block asks the hidden service
 * manager for the "infrared_led" binder, wraps it with the stub's asInterface, and looks up setOn,
 * setOff and setBrightness on the resulting object; the public setters then invoke those cached
 * methods. Each reflective step returns null instead of throwing, so on a device without the
 * service the class still loads and each setter only logs and returns. Because the lookup is
 * static, the first call to any public method, including the flash ones, triggers it.
 */
package com.belvaria.scanner.control;

import android.os.IBinder;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class InfraredLedController {
    private static final String TAG = "ilm";

    private InfraredLedController() {}

    /**
     * Returns null both when the class is absent, which is not logged, and on any other runtime
     * failure, which is logged as a warning; callers test for null rather than catching.
     */
    private static Class<?> findClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            return null;
        } catch (RuntimeException re) {
            Log.w(TAG, "Unexpected error while finding class " + className, re);
            return null;
        }
    }

    /**
     * Uses getMethod, so only public methods, inherited ones included, are found; a missing method
     * yields null without a log.
     */
    private static Method findMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        try {
            return clazz.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException nsme) {
            return null;
        } catch (RuntimeException re) {
            Log.w(TAG, "Unexpected error while finding method " + methodName, re);
            return null;
        }
    }

    /**
     * Turns every caught failure into a null result; for InvocationTargetException the logged
     * throwable is the exception thrown by the target itself, not the wrapper. Callers cannot tell
     * a failed call from a method that returns null or void.
     */
    private static Object invokeMethod(Method method, Object instance, Object... args) {
        try {
            return method.invoke(instance, args);
        } catch (IllegalAccessException iae) {
            Log.w(TAG, "Unexpected error while invoking " + method, iae);
            return null;
        } catch (InvocationTargetException ite) {
            Log.w(TAG, "Unexpected error while invoking " + method, ite.getCause());
            return null;
        } catch (RuntimeException re) {
            Log.w(TAG, "Unexpected error while invoking " + method, re);
            return null;
        }
    }
    
    /**
     * Writes the single character "1" to the given path, replacing the file's content since
     * FileWriter opens without append. The close is what flushes the buffered character to the
     * file; an IOException is printed and swallowed.
     */
    public static void openFlashMode(String flashModePath) {
    	try {
    		FileWriter flash_fw = new FileWriter(flashModePath);
    		BufferedWriter flash_bw = new BufferedWriter(flash_fw);
    		flash_bw.write("1");
    		flash_bw.close();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Same as openFlashMode but writes "0".
     */
    public static void closeFlashMode(String flashModePath) {
    	try {
    		FileWriter flash_fw = new FileWriter(flashModePath);
    		BufferedWriter flash_bw = new BufferedWriter(flash_fw);
    		flash_bw.write("0");
    		flash_bw.close();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }

    private static final Object service;
    private static final Method setOnMethod;
    private static final Method setOffMethod;
    private static final Method setBrightnessMethod;
    static {
        // Each stage runs only if the one before produced a non-null result, so any gap leaves
        // infraredLedService null, with the reason logged at debug level. getService and
        // asInterface are static, hence the null instance passed to invokeMethod.
        Class<?> serviceManagerClass = findClass("android.os.ServiceManager");
        Object infraredLedService = null;
        if (serviceManagerClass == null) {
            Log.d(TAG, "serviceManagerClass == null");
        } else {
            Method getServiceMethod = findMethod(serviceManagerClass, "getService", String.class);
            if (getServiceMethod == null) {
                Log.d(TAG, "getServiceMethod == null");
            } else {
                Object infraredLedServiceBinder = invokeMethod(getServiceMethod, null, "infrared_led");
                if (infraredLedServiceBinder == null) {
                    Log.d(TAG, "infraredLedService == null");
                } else {
                    Class<?> iInfraredLedServiceStubClass = findClass("android.app.IInfraredLedService$Stub");
                    if (iInfraredLedServiceStubClass == null) {
                        Log.d(TAG, "iInfraredLedServiceStubClass == null");
                    } else {
                        Method asInterfaceMethod = findMethod(iInfraredLedServiceStubClass, "asInterface", IBinder.class);
                        if (asInterfaceMethod == null) {
                            Log.d(TAG, "asInterfaceMethod == null");
                        } else {
                            infraredLedService = invokeMethod(asInterfaceMethod, null, infraredLedServiceBinder);
                        }
                    }
                }
            }
        }
        service = infraredLedService;
        // Lookups use the runtime class of the service proxy, so they must follow the assignment
        // of service; with no service all three methods stay null. setOn and setOff take no
        // arguments; setBrightness takes one int.
        setOnMethod = service == null ? null : findMethod(service.getClass(), "setOn");
        setOffMethod = service == null ? null : findMethod(service.getClass(), "setOff");
        setBrightnessMethod = service == null ? null : findMethod(service.getClass(), "setBrightness", int.class);

        if (service == null) {
            Log.v(TAG, "This device does not supports control of a infrared_led");
        } else {
            Log.v(TAG, "This device support control of a infrared_led, Service is:" + service.toString());
        }

    }

    public static void setInfraredLedOn() {
        // Returns quietly with a verbose log when no service was found; an error from the remote
        // call is logged by invokeMethod, not thrown.
        if (service == null) {
            Log.v(TAG, "set infrared_led On , but iInfraredLedService is null");
            return;
        }
        invokeMethod(setOnMethod, service);
    }

    public static void setInfraredLedOff() {
        if (service == null) {
            Log.v(TAG, "set infrared_led Off , but iInfraredLedService is null");
            return;
        }
        invokeMethod(setOffMethod, service);
    }

    public static void setInfraredLedBrightness(int brightness) {
        if (service == null) {
            Log.v(TAG, "set infrared_led Brightness , but iInfraredLedService is null");
            return;
        }
        // The int is boxed to an Integer for the varargs array and unboxed by reflection for the
        // int parameter; no range check is made here, so the value reaches the service as given.
        invokeMethod(setBrightnessMethod, service, brightness);
    }

}
