/*
 * Defines a fixed set of ID generation method constants, each holding a lower-case name that both
 * getName and toString return. Equality is object identity, since equals is not overridden. A copy
 * made with the public constructor is therefore not equal to the constant of the same name, and
 * neither is a deserialized copy.
 */
package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * An enumeration of the available ID generation methods.
 *
 */
public final class IDGeneratorMethodEnum implements Serializable {
    
    public static final IDGeneratorMethodEnum ASSIGNED = new IDGeneratorMethodEnum("assigned");
    
    public static final IDGeneratorMethodEnum INCREMENT = new IDGeneratorMethodEnum("increment");
    
    public static final IDGeneratorMethodEnum IDENTITY = new IDGeneratorMethodEnum("identity");
    
    public static final IDGeneratorMethodEnum SEQUENCE = new IDGeneratorMethodEnum("sequence");
    
    public static final IDGeneratorMethodEnum HILO = new IDGeneratorMethodEnum("hilo");
    
    public static final IDGeneratorMethodEnum SEQHILO = new IDGeneratorMethodEnum("seqhilo");
    
    public static final IDGeneratorMethodEnum UUID = new IDGeneratorMethodEnum("uuid");
    
    public static final IDGeneratorMethodEnum GUID = new IDGeneratorMethodEnum("guid");
    
    public static final IDGeneratorMethodEnum NATIVE = new IDGeneratorMethodEnum("native");
    
    public static final IDGeneratorMethodEnum SELECT = new IDGeneratorMethodEnum("select");
    
    public static final IDGeneratorMethodEnum FOREIGN = new IDGeneratorMethodEnum("foreign");
    
    public static final IDGeneratorMethodEnum CUSTOM = new IDGeneratorMethodEnum("custom");
    
    private final String name;

    /**
     * The constructor is public, so other names can be created. Such instances never equal any
     * constant above.
     */
    public IDGeneratorMethodEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }

}
