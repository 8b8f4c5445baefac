/*
 * reads the game window's focus reflectively, trying each class name, static instance getter and
 * focus method name in turn so the same code runs under any of the mappings. it returns null when
 * nothing matches or the instance isn't created yet, and the poller then keeps its last value.
 */
package com.obnevio.stickykeysdisable;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class WindowFocus {

	// class and method names under the different mappings, looked up by name
	private static final String[] CLIENTS = {
			"net.minecraft.client.Minecraft",
			"net.minecraft.client.MinecraftClient",
			"net.minecraft.class_310"
	};

	private static final String[] GETTERS = { "getInstance", "method_1551", "m_91087_" };
	private static final String[] FOCUSED = { "isWindowActive", "isWindowFocused", "method_1569", "m_91311_" };

	static Boolean focused() {
		for (String name : CLIENTS) {
			try {
				Object client = instance(Class.forName(name));
				if (client == null) {
					continue;
				}
				Boolean focused = callBoolean(client, FOCUSED);
				if (focused != null) {
					return focused;
				}
			} catch (Throwable ignored) {
			}
		}
		return null;
	}

	private static Object instance(Class<?> type) {
		for (String name : GETTERS) {
			try {
				Method m = type.getMethod(name);
				// a non-static method of the same name is skipped, since invoking it with null
				// would throw outside the caught exception type.
				if (!Modifier.isStatic(m.getModifiers())) {
					continue;
				}
				return m.invoke(null);
			} catch (ReflectiveOperationException ignored) {
			}
		}
		return null;
	}

	private static Boolean callBoolean(Object target, String[] names) {
		Class<?> c = target.getClass();
		for (String name : names) {
			try {
				Object value = c.getMethod(name).invoke(target);
				if (value instanceof Boolean b) {
					return b;
				}
			} catch (ReflectiveOperationException ignored) {
			}
		}
		return null;
	}

}
