/*
 * Builds per-type converters from query values to column values. A factory's create returns its
 * single shared deserializer only when the token's raw type is exactly its class or its
 * primitive/boxed pair, and null otherwise. The Parser base returns null and values already of the
 * target class unchanged, and calls parse only for other values. Numeric parsers narrow a Number
 * directly and parse trimmed text otherwise. DEFAULT and DATE are plain deserializers rather than
 * factories, and ENUM_FACTORY makes a new parser for each enum type it is asked for.
 */
package com.cydenex.datastore.schema;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * The QueryDeserializers of QueryParser, modelled on Gson's TypeAdapters: each turns a query value
 * (a String, or a value of another type) into the column's type. Null stays null.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public final class QueryDeserializers {

	/** Leaves the value as it is. */
	public static final QueryDeserializer<Object> DEFAULT = new QueryDeserializer<Object>() {
		@Override
		public Object deserialize(Object value, Type type) {
			return value;
		}
	};

	// Any non-String value becomes its toString(), without trimming.
	public static final QueryDeserializerFactory STRING_FACTORY = newFactory(String.class, new Parser<String>(String.class) {
		@Override
		String parse(Object value) {
			return value.toString();
		}
	});

	// A Number that is not already a BigDecimal goes through its text, so Double 0.1 becomes
	// exactly 0.1 rather than its binary expansion.
	public static final QueryDeserializerFactory BIG_DECIMAL_FACTORY = newFactory(BigDecimal.class, new Parser<BigDecimal>(BigDecimal.class) {
		@Override
		BigDecimal parse(Object value) {
			return new BigDecimal(value.toString().trim());
		}
	});

	public static final QueryDeserializerFactory BIG_INTEGER_FACTORY = newFactory(BigInteger.class, new Parser<BigInteger>(BigInteger.class) {
		@Override
		BigInteger parse(Object value) {
			return new BigInteger(value.toString().trim());
		}
	});

	// A Number is true unless its intValue is 0, so 2.5 is true but 0.5 is false. Text goes
	// through parseBoolean, so "yes" is false.
	public static final QueryDeserializerFactory BOOLEAN_FACTORY = newFactory(boolean.class, Boolean.class, new Parser<Boolean>(Boolean.class) {
		@Override
		Boolean parse(Object value) {
			return value instanceof Number ? ((Number) value).intValue() != 0 : Boolean.parseBoolean(value.toString().trim());
		}
	});

	// A Number is narrowed with wraparound, so 300 becomes 44, while the text "300" throws
	// NumberFormatException.
	public static final QueryDeserializerFactory BYTE_FACTORY = newFactory(byte.class, Byte.class, new Parser<Byte>(Byte.class) {
		@Override
		Byte parse(Object value) {
			return value instanceof Number ? ((Number) value).byteValue() : Byte.parseByte(value.toString().trim());
		}
	});

	public static final QueryDeserializerFactory DOULBE_FACTORY = newFactory(double.class, Double.class, new Parser<Double>(Double.class) {
		@Override
		Double parse(Object value) {
			return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
		}
	});

	public static final QueryDeserializerFactory FLOAT_FACTORY = newFactory(float.class, Float.class, new Parser<Float>(Float.class) {
		@Override
		Float parse(Object value) {
			return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString().trim());
		}
	});

	public static final QueryDeserializerFactory INET_ADDRESS_FACTORY = newFactory(InetAddress.class, new Parser<InetAddress>(InetAddress.class) {
		@Override
		InetAddress parse(Object value) throws Exception {
			return InetAddress.getByName(value.toString().trim());
		}
	});

	// intValue truncates and wraps, so 2.9 becomes 2 and the Long 3000000000 becomes -1294967296;
	// the text "2.9" throws NumberFormatException.
	public static final QueryDeserializerFactory INTEGER_FACTORY = newFactory(int.class, Integer.class, new Parser<Integer>(Integer.class) {
		@Override
		Integer parse(Object value) {
			return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
		}
	});

	public static final QueryDeserializerFactory LONG_FACTORY = newFactory(long.class, Long.class, new Parser<Long>(Long.class) {
		@Override
		Long parse(Object value) {
			return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
		}
	});

	// Any Number, such as an Integer, passes through unchanged by Parser; only other values become
	// a BigDecimal.
	public static final QueryDeserializerFactory NUMBER_FACTORY = newFactory(Number.class, new Parser<Number>(Number.class) {
		@Override
		Number parse(Object value) {
			return new BigDecimal(value.toString().trim());
		}
	});

	public static final QueryDeserializerFactory SHORT_FACTORY = newFactory(short.class, Short.class, new Parser<Short>(Short.class) {
		@Override
		Short parse(Object value) {
			return value instanceof Number ? ((Number) value).shortValue() : Short.parseShort(value.toString().trim());
		}
	});

	// The text is not trimmed here, so a leading or trailing space causes a URISyntaxException.
	public static final QueryDeserializerFactory URI_FACTORY = newFactory(URI.class, new Parser<URI>(URI.class) {
		@Override
		URI parse(Object value) throws Exception {
			return new URI(value.toString());
		}
	});

	public static final QueryDeserializerFactory URL_FACTORY = newFactory(URL.class, new Parser<URL>(URL.class) {
		@Override
		URL parse(Object value) throws Exception {
			return new URL(value.toString());
		}
	});

	public static final QueryDeserializerFactory UUID_FACTORY = newFactory(UUID.class, new Parser<UUID>(UUID.class) {
		@Override
		UUID parse(Object value) {
			return UUID.fromString(value.toString().trim());
		}
	});

	/** Enum constants by name. */
	public static final QueryDeserializerFactory ENUM_FACTORY = new QueryDeserializerFactory() {
		@Override
		public <T> QueryDeserializer<T> create(TypeToken<T> token) {
			Class raw = token.getRawType();
			// Enum.class itself has no constants, so it is refused.
			if (!Enum.class.isAssignableFrom(raw) || raw == Enum.class)
				return null;
			// A constant with a body is an anonymous subclass whose isEnum() is false; its
			// superclass is the enum, so valueOf still finds the constants.
			final Class enumType = raw.isEnum() ? raw : raw.getSuperclass();
			return new Parser<T>(enumType) {
				@Override
				T parse(Object value) {
					// Names are case-sensitive; an unknown name throws IllegalArgumentException.
					return (T) Enum.valueOf(enumType, value.toString().trim());
				}
			};
		}
	};

	/** Dates from a Date, epoch milliseconds (number or text) or "yyyy-MM-dd[ HH:mm:ss]" text; the result has the asked type. */
	public static final QueryDeserializer<Date> DATE = new QueryDeserializer<Date>() {
		// Tried in this order and the first that parses wins; text is read in the JVM's default
		// time zone.
		private final String[] patterns = { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

		@Override
		public Date deserialize(Object value, Type type) throws Exception {
			if (value == null)
				return null;
			// Any Number is taken as epoch milliseconds after longValue, so a fractional part is
			// dropped.
			long time = value instanceof Date ? ((Date) value).getTime() : value instanceof Number ? ((Number) value).longValue() : parse(value.toString().trim());
			// Any other requested type, null included, gets a plain java.util.Date.
			return type == Timestamp.class ? new Timestamp(time) : type == java.sql.Date.class ? new java.sql.Date(time) : new Date(time);
		}

		private long parse(String text) throws ParseException {
			// All-digit text, with an optional minus, is epoch milliseconds and is checked before
			// the patterns.
			if (text.matches("-?\\d+"))
				return Long.parseLong(text);
			for (String pattern : patterns) {
				try {
					// A new format per call, because SimpleDateFormat is not thread-safe and DATE
					// is a shared constant.
					return new SimpleDateFormat(pattern).parse(text).getTime();
				} catch (ParseException ex) {
					// Try the next pattern.
				}
			}
			throw new ParseException("Unparseable date: " + text, 0);
		}
	};

	private QueryDeserializers() {
	}

	// The class is passed as both the primitive and the boxed type, so only that exact class
	// matches and its subclasses do not.
	public static <T> QueryDeserializerFactory newFactory(Class<T> type, QueryDeserializer<? super T> deserializer) {
		return newFactory(type, type, deserializer);
	}

	private static QueryDeserializerFactory newFactory(final Class<?> unboxed, final Class<?> boxed, final QueryDeserializer<?> deserializer) {
		return new QueryDeserializerFactory() {
			@Override
			public <T> QueryDeserializer<T> create(TypeToken<T> token) {
				Class<?> raw = token.getRawType();
				// Identity, not isAssignableFrom, so NUMBER_FACTORY answers only for Number itself
				// and not for Integer or BigDecimal.
				return raw == unboxed || raw == boxed ? (QueryDeserializer<T>) deserializer : null;
			}
		};
	}

	/** Gives null and values already of the type unchanged, and parses the others. */
	private abstract static class Parser<T> implements QueryDeserializer<T> {
		private final Class<?> type;

		Parser(Class<?> type) {
			this.type = type;
		}

		@Override
		public T deserialize(Object value, Type t) throws Exception {
			// For the boxed factories the type is the wrapper, so an Integer reaches
			// INTEGER_FACTORY unchanged; the requested Type t is not used.
			return value == null || type.isInstance(value) ? (T) value : parse(value);
		}

		abstract T parse(Object value) throws Exception;
	}
}
