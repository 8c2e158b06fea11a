package biz.c24.io.api.presentation;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class holding the reflection details of one Java class, as used to map its instances to
 * and from ComplexDataObjects: the no-argument constructor, and the getter, setter and field that
 * stand for a model element or attribute name.
 * <p>
 * For a name <code>amount</code> the getter is <code>getAmount()</code> (or
 * <code>isAmount()</code> for a boolean), the setter is <code>setAmount(x)</code> and the field is
 * <code>amount</code>. Members are looked up in the class and its superclasses, the nearest
 * declaration winning, and non-public members are made accessible.
 */
public class ClassInfo {

    /**
     * Only the class itself is reflected here; its constructor is looked up when first asked for.
     */
    private final Class clazz;
    private Constructor defaultConstructor;
    /** Getters keyed by method name; no-argument, non-void, not static. */
    private final Map getters = new HashMap();
    /** Setters keyed by method name; one argument, not static. */
    private final Map setters = new HashMap();
    /** Fields keyed by name, then by lower-case name for a name that differs only in case. */
    private final Map fields = new HashMap();
    private final Map fieldsIgnoringCase = new HashMap();

    /**
     * Construct the reflection details for the class.
     */
    public ClassInfo(Class clazz) {
        this.clazz = clazz;
        // Walk from the class up to Object; the first declaration seen is the one kept.
        for (Class c = clazz; null != c && c != Object.class; c = c.getSuperclass()) {
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                Method m = methods[i];
                // Static, bridge and synthetic methods are skipped, so every getter or setter kept
                // is a declared instance method.
                if (Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.isSynthetic()) continue;
                Class[] params = m.getParameterTypes();
                String n = m.getName();
                // A "get" method counts whatever its non-void type, but an "is" method only with a
                // boolean or Boolean result; isValid() returning a String is ignored. The walk
                // stops before Object, so getClass() never becomes a getter.
                if (0 == params.length && m.getReturnType() != void.class
                        && (n.startsWith("get") || n.startsWith("is") && isBoolean(m.getReturnType()))) {
                    if (!getters.containsKey(n)) getters.put(n, accessible(m));
                } else if (1 == params.length && n.startsWith("set")) {
                    // Keyed by name only: of setX(int) and setX(String) in one class, whichever
                    // getDeclaredMethods lists first is kept, and that order is not specified.
                    if (!setters.containsKey(n)) setters.put(n, accessible(m));
                }
            }
            Field[] declared = c.getDeclaredFields();
            for (int i = 0; i < declared.length; i++) {
                Field f = declared[i];
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
                accessible(f);
                if (!fields.containsKey(f.getName())) fields.put(f.getName(), f);
                String lower = f.getName().toLowerCase();
                // For fields "Amount" and "amount" in one class, an exact lookup finds each, while
                // the case-blind map holds whichever was listed first.
                if (!fieldsIgnoringCase.containsKey(lower)) fieldsIgnoringCase.put(lower, f);
            }
        }
    }

    /**
     * Returns the class's no-argument constructor, made accessible.
     * @throws NoSuchMethodException if the class has none
     */
    public Constructor getDefaultConstructor() throws NoSuchMethodException {
        if (null == defaultConstructor) {
            // Cached only on success; a class without a no-argument constructor throws on every
            // call.
            defaultConstructor = (Constructor)accessible(clazz.getDeclaredConstructor(new Class[0]));
        }
        return defaultConstructor;
    }

    /**
     * Returns the getter for the name, or null if the class has none.
     */
    public Method getGetterMethod(String name) {
        String property = capitalise(name);
        Method m = (Method)getters.get("get" + property);
        // When both getAmount() and isAmount() exist, the "get" form is returned.
        return null != m ? m : (Method)getters.get("is" + property);
    }

    /**
     * Returns the one-argument setter for the name, or null if the class has none.
     */
    public Method getSetterMethod(String name) {
        return (Method)setters.get("set" + capitalise(name));
    }

    /**
     * Returns the instance field of the name, or else the one whose name differs only in case, or
     * null if the class has neither.
     */
    public Field getField(String name) {
        Field f = (Field)fields.get(name);
        return null != f ? f : (Field)fieldsIgnoringCase.get(name.toLowerCase());
    }

    private static String capitalise(String name) {
        if (0 == name.length()) return name;
        // "amount" gives "Amount" and "URL" stays "URL"; an empty name gives "", so the lookups
        // become plain "get", "is" and "set".
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private static boolean isBoolean(Class type) {
        return type == boolean.class || type == Boolean.class;
    }

    private static AccessibleObject accessible(AccessibleObject member) {
        try {
            member.setAccessible(true);
        } catch (RuntimeException e) {
            // Left as it is; public members are still usable without it.
        }
        return member;
    }

}
