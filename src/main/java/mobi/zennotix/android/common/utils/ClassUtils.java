package mobi.zennotix.android.common.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.Constructor;

/**
 * Some utils method to handle class object.
 */
public final class ClassUtils {

	private ClassUtils() {
		// utility class
	}

	/**
	 * Try to instantiate a new object with no constructor argument.
	 *
	 * @param pClass Class
	 * @param <T> Pattern
	 * @return Object, or null if no public no-argument constructor could be used
     */
	@Nullable
	public static <T> T createObjectInstance(@NonNull Class<T> pClass) {
		// Only public constructors are listed, so a class whose no-argument constructor is not
		// public yields null.
		Constructor<?>[] constructors = pClass.getConstructors();
		try {
			for (Constructor<?> constructor : constructors) {
				// The first public constructor without parameters is used.
				if (constructor.getParameterTypes().length == 0) {
					// Unchecked cast !!!!
					return (T) constructor.newInstance();
				}
			}
		} catch (Exception e) {
			// Exceptions thrown by the constructor are logged here and the method returns null.
			Log.e(ClassUtils.class.getSimpleName(), e.getMessage(), e);
		}
		return null;
	}
}
