package cn.sybedor.android.utils;

import java.lang.reflect.Constructor;

public final class ReflectUtils {

	/**
	 * Calls the public constructor whose parameter types accept args. Returns null when there is
	 * none or it fails.
	 */
	public static Object newInstance(Class<?> clazz, Object... args) {
		for (Constructor<?> constructor : clazz.getConstructors()) {
			Class<?>[] types = constructor.getParameterTypes();
			if (types.length != args.length) {
				continue;
			}
			boolean match = true;
			for (int i = 0; i < types.length && match; i++) {
				match = args[i] == null ? !types[i].isPrimitive() : types[i].isInstance(args[i]);
			}
			if (match) {
				try {
					return constructor.newInstance(args);
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}

	/** Calls the public static method name with args; throws when it is absent or fails. */
	public static Object invokeStaticMethod(Class<?> clazz, String name, Object[] args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = args[i].getClass();
		}
		return clazz.getMethod(name, types).invoke(null, args);
	}
}
