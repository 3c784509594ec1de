// Stand-in for HoloEverywhere 2.x's org.holoeverywhere.preference.PreferenceManager, which no
// registry serves: only the default preferences that app.Activity and app.Application hand out.
package org.holoeverywhere.preference;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class PreferenceManager {
    private PreferenceManager() {
    }

    /** The framework's default preferences, seen through the holo interface. */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        final android.content.SharedPreferences prefs =
                android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        return (SharedPreferences) Proxy.newProxyInstance(SharedPreferences.class.getClassLoader(),
                new Class<?>[] { SharedPreferences.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        try {
                            return method.invoke(prefs, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
    }
}
