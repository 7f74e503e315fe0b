/*
 * Stand-in for the Mono/Xamarin runtime (a host that can't be had here). register binds a Java
 * peer to its managed type: each line of the method string, "name:JNI signature:handler getter",
 * must name a native method that the class declares with that signature, as the real binding
 * requires, and the bound methods are recorded. The managed code behind them is absent.
 */
package mono.android;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Runtime {

    /** Managed type name to the native methods bound for it. */
    public static final Map<String, List<Method>> registered = new LinkedHashMap<>();

    private Runtime() {
    }

    public static void register(String managedType, Class<?> peer, String methods) {
        List<Method> bound = new ArrayList<>();
        for (String line : methods.split("\n")) {
            if (line.isEmpty()) {
                continue;
            }
            String[] parts = line.split(":");
            bound.add(findNative(peer, parts[0], parts[1]));
        }
        registered.put(managedType, bound);
    }

    private static Method findNative(Class<?> peer, String name, String signature) {
        for (Method method : peer.getDeclaredMethods()) {
            if (method.getName().equals(name) && Modifier.isNative(method.getModifiers())
                    && signature.equals(signatureOf(method))) {
                return method;
            }
        }
        throw new NoSuchMethodError(peer.getName() + "." + name + signature);
    }

    private static String signatureOf(Method method) {
        StringBuilder signature = new StringBuilder("(");
        for (Class<?> type : method.getParameterTypes()) {
            signature.append(descriptorOf(type));
        }
        return signature.append(')').append(descriptorOf(method.getReturnType())).toString();
    }

    private static String descriptorOf(Class<?> type) {
        if (type.isArray()) {
            return "[" + descriptorOf(type.getComponentType());
        }
        if (!type.isPrimitive()) {
            return "L" + type.getName().replace('.', '/') + ";";
        }
        return String.valueOf("VZBCSIJFD".charAt(List.of(void.class, boolean.class, byte.class, char.class,
                short.class, int.class, long.class, float.class, double.class).indexOf(type)));
    }
}
