/**
 * Stand-in for Liferay Portal, the host that loads this module: the proxies that the other
 * stand-in classes build their models, services and requests from. A member that no answer
 * covers throws and names itself.
 */
package as.asac.calendar.suite.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class StandIn {

	@FunctionalInterface
	public interface Answer {

		public Object answer(Object[] args) throws Throwable;

	}

	/**
	 * An object of the given interfaces that answers the named members, by name or by
	 * name/argument count, and throws for any other.
	 */
	public static <T> T proxy(
		Class<T> type, Map<String, Answer> answers, Class<?>... moreTypes) {

		Class<?>[] types = new Class<?>[moreTypes.length + 1];

		types[0] = type;

		System.arraycopy(moreTypes, 0, types, 1, moreTypes.length);

		return type.cast(
			Proxy.newProxyInstance(
				StandIn.class.getClassLoader(), types,
				(proxy, method, args) -> {
					Object[] arguments = (args == null) ? new Object[0] : args;

					Answer answer = answers.get(
						method.getName() + "/" + arguments.length);

					if (answer == null) {
						answer = answers.get(method.getName());
					}

					if (answer != null) {
						return answer.answer(arguments);
					}

					if (method.getName().equals("equals")) {
						return proxy == arguments[0];
					}

					if (method.getName().equals("hashCode")) {
						return System.identityHashCode(proxy);
					}

					if (method.getName().equals("toString")) {
						return type.getSimpleName() + "@stand-in";
					}

					throw new UnsupportedOperationException(
						"Not answered by the stand-in: " +
							method.getDeclaringClass().getName() + "." +
								method.getName());
				}));
	}

	public static Map<String, Answer> answers(Object... namesAndAnswers) {
		Map<String, Answer> answers = new HashMap<>();

		for (int i = 0; i < namesAndAnswers.length; i += 2) {
			answers.put(
				(String)namesAndAnswers[i], (Answer)namesAndAnswers[i + 1]);
		}

		return answers;
	}

	/**
	 * A model whose columns are map entries: getX/isX read "x", setX writes it, a localized
	 * getter reads the same column, clone copies the map and equality is by primary key.
	 */
	public static <T> T model(Class<T> type, Object... columns) {
		Map<String, Object> values = new LinkedHashMap<>();

		for (int i = 0; i < columns.length; i += 2) {
			values.put((String)columns[i], columns[i + 1]);
		}

		return type.cast(
			Proxy.newProxyInstance(
				StandIn.class.getClassLoader(), new Class<?>[] {type},
				new ModelHandler(type, values)));
	}

	public static Map<String, Object> values(Object model) {
		return ((ModelHandler)Proxy.getInvocationHandler(model))._values;
	}

	/**
	 * Members of a model that are worked out from its columns, such as a booking's recurrence.
	 */
	public static void derive(
		Class<?> type, String name, ModelAnswer modelAnswer) {

		_derived.put(type.getName() + "." + name, modelAnswer);
	}

	public static String primaryKeyName(Class<?> type) {
		String name = _primaryKeyNames.get(type.getSimpleName());

		if (name != null) {
			return name;
		}

		String simpleName = type.getSimpleName();

		return Character.toLowerCase(simpleName.charAt(0)) +
			simpleName.substring(1) + "Id";
	}

	@FunctionalInterface
	public interface ModelAnswer {

		public Object answer(Object model, Object[] args) throws Throwable;

	}

	private static Object _coerce(Object value, Class<?> returnType) {
		if (value == null) {
			if (returnType == boolean.class) {
				return false;
			}

			if (returnType == int.class) {
				return 0;
			}

			if (returnType == long.class) {
				return 0L;
			}

			if (returnType == double.class) {
				return 0D;
			}

			// An unset column of an object type, a String included, gives null in this stub,
			// whereas Liferay's generated model getters give an empty string for an unset String
			// column.
			return null;
		}

		if (value instanceof Number) {
			Number number = (Number)value;

			if (returnType == int.class) {
				return number.intValue();
			}

			if (returnType == long.class) {
				return number.longValue();
			}

			if (returnType == double.class) {
				return number.doubleValue();
			}
		}

		return value;
	}

	private static String _column(String name, int prefixLength) {
		String column = name.substring(prefixLength);

		if (column.endsWith("CurrentValue")) {
			column = column.substring(0, column.length() - 12);
		}

		return Character.toLowerCase(column.charAt(0)) + column.substring(1);
	}

	private static final Map<String, ModelAnswer> _derived = new HashMap<>();
	private static final Map<String, String> _primaryKeyNames = new HashMap<>(
		Map.of(
			"AssetCategory", "categoryId", "AssetCategoryProperty",
			"categoryPropertyId", "AssetTag", "tagId",
			"AssetVocabulary", "vocabularyId", "Layout", "plid"));

	private static class ModelHandler implements InvocationHandler {

		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {

			String name = method.getName();
			Object[] arguments = (args == null) ? new Object[0] : args;

			ModelAnswer modelAnswer = _derived.get(
				_type.getName() + "." + name);

			if (modelAnswer != null) {
				try {
					return modelAnswer.answer(proxy, arguments);
				}
				catch (InvocationTargetException invocationTargetException) {
					throw invocationTargetException.getCause();
				}
			}

			if (name.equals("equals")) {
				return (arguments[0] != null) &&
					Proxy.isProxyClass(arguments[0].getClass()) &&
					(Proxy.getInvocationHandler(arguments[0]) instanceof
						ModelHandler) &&
					Objects.equals(
						_primaryKey(),
						((ModelHandler)Proxy.getInvocationHandler(
							arguments[0]))._primaryKey());
			}

			if (name.equals("hashCode")) {
				return Objects.hashCode(_primaryKey());
			}

			if (name.equals("toString")) {
				return _type.getSimpleName() + _values;
			}

			if (name.equals("clone")) {
				return Proxy.newProxyInstance(
					StandIn.class.getClassLoader(), new Class<?>[] {_type},
					new ModelHandler(_type, new LinkedHashMap<>(_values)));
			}

			if (name.equals("getPrimaryKey")) {
				return _coerce(_primaryKey(), method.getReturnType());
			}

			if (name.startsWith("set") && (arguments.length == 1)) {
				_values.put(_column(name, 3), arguments[0]);

				return null;
			}

			boolean localized =
				(arguments.length == 1) && (arguments[0] instanceof Locale);

			if ((arguments.length == 0) || localized) {
				if (name.startsWith("get")) {
					return _coerce(
						_values.get(_column(name, 3)), method.getReturnType());
				}

				if (name.startsWith("is")) {
					return _coerce(
						_values.get(_column(name, 2)), method.getReturnType());
				}
			}

			throw new UnsupportedOperationException(
				"Not answered by the stand-in: " + _type.getName() + "." +
					name);
		}

		private ModelHandler(Class<?> type, Map<String, Object> values) {
			_type = type;
			_values = values;
		}

		private Object _primaryKey() {
			return _values.get(primaryKeyName(_type));
		}

		private final Class<?> _type;
		private final Map<String, Object> _values;

	}

}
