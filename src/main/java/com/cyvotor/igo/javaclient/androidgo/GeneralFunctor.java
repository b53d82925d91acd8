/*
 * Wraps one method, found by name on an object's class or its superclasses, so it can be invoked
 * reflectively with an argument array. Lookup happens once, in the constructor. Failures during
 * lookup or invocation are logged, and call then returns null.
 */
package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.DebugLogger;

import java.lang.reflect.Method;

public final class GeneralFunctor
{
    private static final String logname = "GeneralFunctor";
    private Method mFunction = null;
    private Object mObj;
    private String mName;

    public GeneralFunctor(String name, Object obj, String functionName)
    {
        mName = name;
        mObj = obj;
        
        Class<?> cls = obj.getClass();

        try
        {
            //walk up the class hierarchy until the method is found
            while (mFunction == null && cls != null) {
                mFunction = searchMethod(functionName, cls);
                cls = cls.getSuperclass();
            }

            if (mFunction == null) {
                DebugLogger.D1(logname, "Cannot find method: " + functionName, null);
            }
        } catch (Exception e)
        {
            DebugLogger.D1(logname, "Exception while trying to find method:", e);
        }
    }
    
    /**
     * Returns the first declared method with a matching name. Parameter types are ignored, so with
     * overloads the choice follows getDeclaredMethods order.
     */
    private Method searchMethod(String functionName, Class<?> cls)
    {
        Method retVal = null;
        
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(functionName)) {
                retVal = m;
                break;
            }
        }
        
        return retVal;
    }

    /**
     * Returns null when no method was found, when the method is void, or when invoke throws; in
     * the last case each argument is logged.
     */
    public Object call(Object... inVars)
    {
        Object result = null;

        if (mFunction != null) {
            try {
                result = mFunction.invoke(mObj, inVars);
            } catch (Exception e) {
                DebugLogger.D2(logname, "Error invoking method: " + mFunction.getName());
                for (Object arg : inVars) {
                    DebugLogger.D2(logname, "Args: " + arg);
                }
                DebugLogger.D1(logname, mFunction + "", e);
            }
        }

        return result;
    }

    public String getName() {
        return mName;
    }

    /**
     * Used by callFunctor to adapt decoded values to the declared parameter types.
     */
    public Class<?>[] getParameterTypes()
    {
        return mFunction.getParameterTypes();
    }
}
