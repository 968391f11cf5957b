// Stand-in for the host platform (not the real API): services by name, from every classpath
// resource kdtx-services.properties (name=className) and from scenario registrations.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class Services {
    private static Map<String, String> shipped;
    private static final Map<String, String> registered = new HashMap<>();

    private Services() {
    }

    public static synchronized void register(String name, String className) {
        registered.put(name, className);
    }

    /** Forgets scenario registrations. */
    public static synchronized void reset() {
        registered.clear();
    }

    /** A new instance of the named service, or null when the name is unknown. */
    public static Object find(String name) {
        String className = className(name);
        if (className == null) {
            return null;
        }
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create service " + name + ": " + e, e);
        }
    }

    /** Calls the public method of that name and argument count on a new instance of the service. */
    public static Object invoke(String name, String method, Object... args) {
        Object service = find(name);
        if (service == null) {
            throw new IllegalArgumentException("unknown service " + name);
        }
        for (Method candidate : service.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                try {
                    return candidate.invoke(service, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new IllegalStateException(cause.getMessage(), cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
        }
        throw new IllegalArgumentException("service " + name + " has no method " + method + " with " + args.length + " arguments");
    }

    private static synchronized String className(String name) {
        if (registered.containsKey(name)) {
            return registered.get(name);
        }
        if (shipped == null) {
            shipped = new HashMap<>();
            try {
                Enumeration<URL> files = Services.class.getClassLoader().getResources("kdtx-services.properties");
                while (files.hasMoreElements()) {
                    Properties properties = new Properties();
                    try (InputStream in = files.nextElement().openStream()) {
                        properties.load(in);
                    }
                    for (String key : properties.stringPropertyNames()) {
                        shipped.put(key, properties.getProperty(key).trim());
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return shipped.get(name);
    }
}
