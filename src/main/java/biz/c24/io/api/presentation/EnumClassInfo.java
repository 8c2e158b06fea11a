package biz.c24.io.api.presentation;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helper class for enumerated classes.
 */
 
public class EnumClassInfo {

    /**
     * Returns true if the specificied class is an enumerated type.
     */
    public static boolean isEnum(Class clazz) {
        // Requires both the JVM enum modifier bit and java.lang.Enum as the direct superclass. The
        // class of a constant with its own body has the enum as its superclass, so it is rejected.
        if ((clazz.getModifiers() & 0x4000 /* ENUM */) != 0) {
            Class superClazz = clazz.getSuperclass();
            return superClazz != null && superClazz.getName().equals("java.lang.Enum"); 
        } else {
            return false;
        }
    }
    
    private Map nameToValueMap;
    private LinkedHashMap valueToNameMap;
    
    /**
     * Construct the static details for the enumerated class.
     */
    public EnumClassInfo(Class clazz) {
        this.nameToValueMap = new HashMap();
        this.valueToNameMap = new LinkedHashMap();
        Field fields[] = clazz.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            int modifiers = field.getModifiers();
            // Only public static final fields of the class's own type are taken. This matches enum
            // constants and constants written in the typesafe-enum style.
            if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers)
                && Modifier.isFinal(modifiers) && field.getType() == clazz) {
                String name = field.getName();
                try {
                    // The field is static, so no instance is needed. A field that cannot be read
                    // is skipped silently.
                    Object value = field.get(null);
                    this.nameToValueMap.put(name, value);
                    // If two names share one value, the later name overwrites the earlier one in
                    // this map. Order follows getDeclaredFields, which the platform does not
                    // guarantee.
                    this.valueToNameMap.put(value, name);
                } catch(IllegalAccessException ex) {
                }
            }
        }
    }
    
    /**
     * Returns a Map with enumerated object values as keys and
     * the enumerated constant name as the map's corresponding value.
     */
    public LinkedHashMap getValueToNameMap() {
        // The internal map itself is returned, so changes made by callers affect this instance.
        return this.valueToNameMap;
    }
    
    /**
     * Returns a Map corresponding to the one returned by getValueToNameMap(),
     * but with the specified <code>name</code> and <code>value</code> values
     * swapped around.
     */
    public Map getNameToValueMap() {
        return this.nameToValueMap;
    }

}
