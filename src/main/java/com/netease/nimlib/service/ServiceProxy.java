/*
 * Creates and caches one dynamic proxy per service interface. getService looks the interface up
 * first in the SDK's own table, then in each registered plugin's services, and makes one
 * implementation instance with its no-argument constructor. invoke forwards each call, wrapping it
 * in a fresh MsgTask held in BaseMsgService's thread-local and restoring the caller's task
 * afterwards, so nested calls keep their own. When no implementation is found, every call is
 * treated as an observer registration.
 */
package com.netease.nimlib.service;

import com.netease.nimlib.observer.ObserverDispatcher;
import com.netease.nimlib.plugin.SdkPlugin;
import com.netease.nimlib.plugin.SdkPluginRegistry;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.Observer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves a service interface. When the SDK or a plugin names a class for it, each call runs on one
 * instance of that class with a MsgTask of its own, and a call that returns no future gets one bound to
 * that task. An interface no plugin serves is an observer service: observeX(observer, register)
 * registers the observer under "Interface/observeX".
 */
public final class ServiceProxy implements InvocationHandler {
    /**
     * Keyed by interface class; read and written only inside the synchronized getService.
     */
    private static final Map<Class<?>, Object> proxies = new HashMap<>();

    /**
     * The SDK's own services, interface to class.
     */
    private static final String[][] SDK_SERVICES = {
            {"com.netease.nimlib.sdk.msg.MsgService", "com.netease.nimlib.msg.history.MsgServiceImpl"},
            {"com.netease.nimlib.sdk.nos.NosService", "com.netease.nimlib.msg.history.NosServiceImpl"},
            {"com.netease.nimlib.sdk.settings.SettingsService", "com.netease.nimlib.msg.history.SettingsServiceImpl"},
            {"com.netease.nimlib.sdk.auth.AuthService", "com.netease.nimlib.core.auth.AuthServiceImpl"},
    };

    private final Class<?> service;
    private final Object impl;

    private ServiceProxy(Class<?> service, Object impl) {
        this.service = service;
        this.impl = impl;
    }

    public static synchronized <T> T getService(Class<T> service) {
        Object proxy = proxies.get(service);
        if (proxy == null) {
            // The implementation is created here, once per interface for the process, and shared
            // by every caller of the proxy.
            proxy = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                    new ServiceProxy(service, createImpl(service)));
            proxies.put(service, proxy);
        }
        return service.cast(proxy);
    }

    private static Object createImpl(Class<?> service) {
        for (String[] entry : SDK_SERVICES) {
            // Matched by fully qualified name. The SDK table is checked before the plugins, so a
            // plugin service map never replaces these entries.
            if (entry[0].equals(service.getName())) {
                try {
                    return create(Class.forName(entry[1]));
                } catch (ClassNotFoundException e) {
                    // A missing class from the SDK table is a hard error, not a fallback to the
                    // plugins.
                    throw new IllegalStateException("cannot find " + entry[1], e);
                }
            }
        }
        for (SdkPlugin plugin : SdkPluginRegistry.getInstance().plugins) {
            Class<? extends BaseMsgService> type = plugin.getServices().get(service);
            if (type != null) {
                return create(type);
            }
        }
        // Null marks an observer-style service for invoke.
        return null;
    }

    private static Object create(Class<?> type) {
        try {
            // Needs an accessible no-argument constructor; any failure, including one thrown by
            // the constructor, becomes IllegalStateException.
            return type.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // equals, hashCode and toString run on this handler, so they never reach the
        // implementation.
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        if (impl == null) {
            // The key is the interface's simple name plus the method name. For example,
            // observeRecentContact(observer, true) on MsgServiceObserver registers under
            // "MsgServiceObserver/observeRecentContact", which is the key EventDispatcher uses.
            // The first two arguments must be the observer and a Boolean.
            ObserverDispatcher.register(service.getSimpleName() + "/" + method.getName(),
                    (Observer) args[0], (Boolean) args[1]);
            return null;
        }
        // Saving the outer task lets a service call another service on the same thread and get its
        // own task back afterwards.
        MsgTask outer = BaseMsgService.current.get();
        BaseMsgService.current.set(new MsgTask());
        try {
            Object result = method.invoke(impl, args);
            // When an implementation returns null for a future type, the caller still gets a
            // future whose abort returns false. It is built before the finally block restores the
            // outer task, so it binds to this call's task.
            if (result == null && InvocationFuture.class.isAssignableFrom(method.getReturnType())) {
                result = new AbortableFutureImpl<Void>(null) {
                    @Override
                    public boolean abort() {
                        return false;
                    }
                };
            }
            return result;
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper, so the caller sees the implementation's own
            // exception.
            throw e.getCause();
        } finally {
            BaseMsgService.current.set(outer);
        }
    }
}
