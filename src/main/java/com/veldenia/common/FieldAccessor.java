package com.veldenia.common;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Generic access to properties (fields or getters/setters) via reflection,
 * including dot-separated nested properties.
 */
public class FieldAccessor
{
	/**
	 * Prefixes probed for boolean getters, getters and setters; a method name that is only the
	 * prefix yields no property.
	 */
	private static final String IS = "is";

	private static final String GET = "get";

	private static final String SET = "set";

	/**
	 * lazy	initialization	...	does	nothing	now.	
	 */
	public static final boolean LAZY = true;

	private Class					adaptedClass;
	private Map<String, NestedHandler>	setters	= new HashMap<String, NestedHandler>();
	private Map<String, NestedHandler>	getters	= new HashMap<String, NestedHandler>();


	/**
	 * 
	 * @param pClass
	 *            the adapted	class
	 * @param pLazyInit
	 *            do lazy	initialization	
	 */
	public FieldAccessor(Class pClass, boolean pLazyInit)
	{
		adaptedClass = pClass;
		init(pLazyInit);
	}


	/**
	 * 
	 * @param pClass
	 *            the adapted	class
	 */
	public FieldAccessor(Class pClass)
	{
		this(pClass, LAZY);
	}


	/**
	 * Builds and caches a handler on the first use of a key; a key whose path does not resolve
	 * throws IllegalArgumentException and is not cached.
	 */
	public void set(Object pAdaptedObject, String pKey, Object pValue)
		throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, InstantiationException
	{
		if (setters.containsKey(pKey))
		{
			NestedHandler member = setters.get(pKey);
			member.set(pAdaptedObject, pValue);
		} else
		{
			final NestedHandler	nestedHandler = new NestedHandler(pKey, true);
			setters.put(pKey, nestedHandler);
			nestedHandler.set(pAdaptedObject, pValue);
		}
	}


	/**
	 * returns the value of a matching field or getter.
	 * 
	 * @param pAdaptedObject
	 *            the adapted object
	 * @param pKey
	 *            the key (parameter name)
	 * @return value of
	 * 
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public Object get(Object pAdaptedObject, String pKey)
		throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
	{
		Object result;
		if (getters.containsKey(pKey))
		{
			final NestedHandler	member = getters.get(pKey);
			result = member.get(pAdaptedObject);
		} else
		{
			final NestedHandler	nestedHandler = new NestedHandler(pKey, false);
			getters.put(pKey, nestedHandler);
			result = nestedHandler.get(pAdaptedObject);
		}
		return result;
	}


	// initialization
	private void init(boolean pLazyInit)
	{
		if (!pLazyInit)
		{
			Field[] fields = adaptedClass.getFields();
			for (Field field : fields)
			{
				field.setAccessible(true);
				setters.put(field.getName(), new NestedHandler(field));
				getters.put(field.getName(), new NestedHandler(field));
			}
			Method[] methods = adaptedClass.getMethods();
			for (Method method : methods)
			{
				// Only getters and setters, whose names start with a prefix, are registered.
				if (!isPropertyAccessor(method))
					continue;
				String getter = getPropertyAccessor(method);
				if (getter != null)
					getters.put(getter, new NestedHandler(method));
				String setter = setPropertyAccessor(method);
				if (setter != null)
					setters.put(setter, new NestedHandler(method));
			}
		}
	}


	private String setPropertyAccessor(Method pMethod)
	{
		return propertyAccessor(pMethod, SET);
	}


	private String getPropertyAccessor(Method pMethod)
	{
		return propertyAccessor(pMethod, IS, GET);
	}


	/**
	 * Strips the first matching prefix and lowercases the next letter, e.g. "getFirstName" gives
	 * "firstName". The rest is appended only when at least two characters follow the prefix, so
	 * "getXY" gives "xY" and "getX" gives "x".
	 */
	private String propertyAccessor(Method pMethod, String... pPrefix)
	{
		String result = null;
		String name = pMethod.getName();
		String prefix = null;
		for (String candidate : pPrefix)
		{
			if (name.startsWith(candidate))
			{
				prefix = candidate;
				break;
			}
		}
		if ((prefix != null) && (name.length() >= (prefix.length() + 1)))
		{
			result = name.substring(prefix.length(), prefix.length() + 1).toLowerCase(Locale.ENGLISH);
			if (name.length() > (prefix.length() + 1))
			{
				result += name.substring(prefix.length() + 1);
			}
		}
		return result;
	}


	private boolean isPropertyAccessor(Method pMethod)
	{
		String name = pMethod.getName();
		return name.startsWith(IS) || name.startsWith(GET) || name.startsWith(SET);
	}


	/**
	 * Resolves one dot-separated key into a chain of members walked from the root object; all but
	 * the last member are getters, the last is a setter or getter.
	 */
	public class NestedHandler
	{
		/**
		 * for each part	(	".")	there	is	an	accessor	
		 * for setting	and	getting	.
		 * 
		 * Can	be	field	or	method.	
		 */
		private List<Member> members;
		/**
		 * Setters for the intermediate parts, same index as members; entries may be null when a
		 * part has no setter.
		 */
		private List<Member> setMembers;


		public NestedHandler(Member pField)
		{
			members = new ArrayList<Member>(1);
			members.add(pField);
		}


		public NestedHandler(String pName, boolean pInit)
		{
			initThis(pInit, pName);
		}


		private void initThis(boolean pInit, String pName)
		{
			String[] parts = splitDot(pName);
			// A key without dots gives length-1 capacities of zero, which is allowed.
			members = new ArrayList<Member>(parts.length-1);
			setMembers = new ArrayList<Member>(parts.length-1);
			/*
			 * only until	last part
			 */
			Class currentClass = adaptedClass;
			for (int i = 0; i < parts.length - 1; i++)
			{
				String part = parts[i];
				// For intermediate parts the getter is required, because its declared type decides
				// where the next part is looked up.
				Member member = findAccessor(currentClass, i, part, GET, IS);
				Member setMember = findAccessor(currentClass, i, part, SET);
				if (member == null)
					throw new IllegalArgumentException("no such property found " + currentClass.getName() + "." + part);
				members.add(member);
				setMembers.add(setMember);	// may be null
				if (member instanceof Method)
				{
					Method method = (Method) member;
					// The declared return type is used, not the runtime type, so subclass-only
					// properties cannot be reached.
					currentClass = method.getReturnType();
				} else if (member instanceof Field)
				{
					Field field = (Field) member;
					currentClass = field.getType();
				}
			}
			// now set or get	last part
			String part = parts[parts.length - 1];
			Member member;
			if (pInit)
			{
				member = findAccessor(currentClass, parts.length-1, part, SET);
			} else
			{
				member = findAccessor(currentClass, parts.length-1, part, GET, IS);
			}
			if (member == null)
				throw new IllegalArgumentException("no such property found " + currentClass.getName() + "." + part);
			members.add(member);
		}


		private Member findAccessor(Class currentClass, int pSegment, String pName, String... pPrefixes)
		{
			Member	result = null;
			// Only the first segment reuses an already cached getter, since cached handlers are
			// rooted at the adapted class; a setter being resolved is never taken from there.
			if (pSegment==0 && !SET.equals(pPrefixes[0]) &&
					getters.containsKey(pName))
			{
				result = getters.get(pName).getLastMember();
			} else
			{
				for (String prefix : pPrefixes)
				{
					try
					{
						result = findMethod(currentClass, pName, prefix);
						break;
					} catch (NoSuchMethodException	e)
					{	// if not found, try the other prefix
						continue;
					} catch (SecurityException e)
					{	// if not found, try the other prefix
						continue;
					}
				}
				// Public fields are tried only after every prefix fails to find a method.
				if (result == null)
				{	try
					{
						Field	field = currentClass.getField(pName);
						field.setAccessible(true);
						result = field;
					} catch	(NoSuchFieldException	e)
					{
						// do nothing.
						;
					}
				}
			}
			return result;
		}


		/**
		 * getMethod with no arguments finds getters; the fallback name scan is what finds setters,
		 * returning the first overload the JVM lists.
		 */
		private Method findMethod(Class pClass, String pName, String pPrefix)
			throws NoSuchMethodException
		{
			String name = pPrefix + capitilize(pName);
			Method result;
			try
			{
				result = pClass.getMethod(name);
			} catch (NoSuchMethodException e)
			{
				Method[] methods = pClass.getMethods();
				for (Method method : methods)
				{
					if (method.getName().equals(name))
						return method;
				}
				throw new NoSuchMethodException("no such method found in " + pClass.getName() + ":" + name);
			}
			return result; 
		}


		/**
		 * returns value of last (or only)	part	of	property	.
		 * 
		 * @param pBean
		 * @return value of	property
		 * @throws IllegalArgumentException
		 * @throws IllegalAccessException
		 * @throws InvocationTargetException
		 */
		public Object get(Object pBean)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
		{
			Object result = pBean;
			for (Member member : members)
			{
				result = executeGetterMember(result, member);
			}
			return result;
		}


		/**
		 * @param pBean
		 * @param pObject
		 * @throws IllegalArgumentException
		 * @throws IllegalAccessException
		 * @throws InvocationTargetException
		 * @throws InstantiationException
		 */
		public void set(Object pBean, Object pObject)
			throws 
				IllegalArgumentException,
				IllegalAccessException,
				InvocationTargetException,
				InstantiationException
		{
			Object parent = pBean;
			// Intermediate parts are read; a null is replaced by a new instance through that
			// part's setter, so the chain stays populated after the set.
			for (int i = 0; i < members.size(); i++)
			{
				Member	member;
				member = members.get(i);
				if (i < (members.size() - 1))	{
					Object result = executeGetterMember(parent, member);
					if (result == null)
					{
						Member setMember = setMembers.get(i);
						// Fails with a NullPointerException on a null setter entry, and needs a
						// no-argument constructor on the parameter or field type.
						result = initSetterMember(parent, setMember);
					}
					parent = result;
				} else
				{	
					parent = executeSetterMember(parent, member, pObject);
				}
			}
		}


		private Object executeSetterMember(Object pParent, Member pMember, Object pObject)
			throws IllegalAccessException, InvocationTargetException
		{
			Object result = pParent;
			if (pMember instanceof Method)
			{
				Method method = (Method) pMember;
				result = method.invoke(pParent, pObject);
			} else if (pMember instanceof Field)
			{
				Field field = (Field) pMember;
				field.set(pParent, pObject);
				// A field set has no return value; result is discarded by the caller anyway.
				result = null;
			}
			return result;
		}


		private Object initSetterMember(Object pParent, Member pMember)
			throws IllegalAccessException, InvocationTargetException, InstantiationException
		{
			Object result = null;
			if (pMember instanceof Method)
			{
				Method method = (Method) pMember;
				Class[] paras = method.getParameterTypes();
				Object paraObj = paras[0].newInstance();
				method.invoke(pParent, paraObj);
				result = paraObj;
			} else if (pMember instanceof Field)
			{
				Field field = (Field) pMember;
				Class fieldClass = field.getType();
				Object paraObj = fieldClass.newInstance();
				field.set(pParent, paraObj);
				result = paraObj;
			}
			return result;
		}


		private Object executeGetterMember(Object pParent, Member pMember)
			throws IllegalAccessException, InvocationTargetException
		{
			Object result = pParent;
			if (pMember instanceof Method)
			{
				Method method = (Method) pMember;
				result = method.invoke(pParent);
			} else if (pMember instanceof Field)
			{
				Field field = (Field) pMember;
				result = field.get(pParent);
			}
			return result;
		}


		public Member getLastMember()
		{
			return members.get(members.size()-1);
		}
	}


	/**
	 * Only the first character is uppercased; null and "" come back unchanged.
	 */
	public static String capitilize(String pProperty)
	{
		String result;
		if (pProperty == null)
			result = null;

		else if (pProperty.length() == 0)
			result =pProperty;
		else
		{
			result = pProperty.substring(0, 1).toUpperCase(Locale.ENGLISH);
			if (pProperty.length() > 1)
				result += pProperty.substring(1);
		}
		return result;
	}


	/**
	 * The dot is escaped because split takes a regular expression; empty segments such as "a..b"
	 * are kept.
	 */
	public static String[] splitDot(String pName)
	{
		final String DOT_SEPERATOR_REGEX = "\\.";
		return pName.split(DOT_SEPERATOR_REGEX);
	}
}
