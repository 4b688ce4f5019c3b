package lanvaVio;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import midaRen.MidaRen;

/**
 * Runs a script file line by line on a target object. The first word of a line names the method
 * (prefix + the word with its first letter upper-cased); the rest of the line's values, split on
 * white space and commas, are converted to that method's parameter types. Among overloads, the one
 * whose parameter count and types take the values is called; a String[] last parameter takes all
 * remaining words. A line that no method takes stops the script with a RuntimeException.
 */
public class SimpleScriptParser {

	public static void parse(Object target, String fileName, String prefix) {
		String[] lines = MidaRen.linesFromFile(fileName);
		for (int iL = 0; iL < lines.length; iL++) {
			String[] words = lines[iL].trim().split("[\\s,]+");
			if (words[0].length() == 0)
				continue; // blank line
			String name = prefix + Character.toUpperCase(words[0].charAt(0)) + words[0].substring(1);
			String[] values = Arrays.copyOfRange(words, 1, words.length);

			Method found = null, foundRest = null;
			Object[] args = null, argsRest = null;
			for (Method m : target.getClass().getMethods()) {
				if (!m.getName().equals(name))
					continue;
				Class<?>[] types = m.getParameterTypes();
				Object[] a = convert(types, values);
				if (a == null)
					continue;
				if (types.length == 0 || types[types.length - 1] != String[].class) {
					found = m;
					args = a;
					break;
				}
				foundRest = m; // taken only if no overload without a String[] takes the line
				argsRest = a;
			}
			if (found == null) {
				found = foundRest;
				args = argsRest;
			}
			if (found == null)
				throw new RuntimeException(fileName + ":" + (iL + 1) + ": no method " + name + " takes "
						+ Arrays.toString(values));
			try {
				found.invoke(target, args);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(fileName + ":" + (iL + 1) + ": " + name + " failed", e.getCause());
			}
		}
	}

	/** The values converted to the types, or null if they don't fit. */
	private static Object[] convert(Class<?>[] types, String[] values) {
		int n = types.length;
		boolean rest = n > 0 && types[n - 1] == String[].class;
		if (rest ? values.length < n - 1 : values.length != n)
			return null;
		Object[] args = new Object[n];
		for (int i = 0; i < (rest ? n - 1 : n); i++) {
			if (types[i] == String.class) {
				args[i] = values[i];
				continue;
			}
			try {
				Class<?> w = MethodType.methodType(types[i]).wrap().returnType();
				args[i] = w.getMethod("valueOf", String.class).invoke(null, values[i]);
			} catch (ReflectiveOperationException e) {
				return null; // not a number, or a type that no word converts to
			}
		}
		if (rest)
			args[n - 1] = Arrays.copyOfRange(values, n - 1, values.length);
		return args;
	}
}
