package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.common;

import org.json.JSONArray;
import org.json.JSONException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable;

/**
 * Stand-in for the protocol stack's function table: the public methods marked Invocable, under
 * their names with an optional prefix, called by name with a JSON array of arguments.
 */
public class FunctionStore {

    private static class Function {
        final String name;
        final Object target;
        final Method method;

        Function(String name, Object target, Method method) {
            this.name = name;
            this.target = target;
            this.method = method;
        }
    }

    private final List<Function> functions = new ArrayList<>();

    public void add(Object target) {
        add(target, "");
    }

    public synchronized void add(Object target, String prefix) {
        for (Method method : target.getClass().getMethods()) {
            if (method.isAnnotationPresent(Invocable.class)) {
                functions.add(new Function(prefix + method.getName(), target, method));
            }
        }
    }

    /**
     * Calls the function of that name that takes as many arguments as given.
     *
     * @return its result, null for none
     * @throws NoSuchMethodException when there is no such function
     * @throws Exception             what the function threw
     */
    public Object invoke(String name, JSONArray args) throws Exception {
        Function function = find(name, args.length());
        Class<?>[] types = function.method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = convert(args, i, types[i]);
        }
        try {
            return function.method.invoke(function.target, values);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            throw (Error) cause;
        }
    }

    private synchronized Function find(String name, int count) throws NoSuchMethodException {
        for (Function function : functions) {
            if (function.name.equals(name) && function.method.getParameterCount() == count) return function;
        }
        throw new NoSuchMethodException(name + " with " + count + " arguments");
    }

    private static Object convert(JSONArray args, int index, Class<?> type) throws JSONException {
        if (type == int.class || type == Integer.class) return args.getInt(index);
        if (type == double.class || type == Double.class) return args.getDouble(index);
        if (type == boolean.class || type == Boolean.class) return args.getBoolean(index);
        if (type == String.class) return args.getString(index);
        throw new JSONException("unsupported parameter type " + type.getName());
    }
}
