package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * A named parameter passed to the id generator that a ComplexDataType's
 * {@link IDGeneratorMethodEnum generator method} names, e.g. the name of a sequence.
 */
public class IDGeneratorParameter implements Serializable
{
    private final String name;
    private final String value;

    /**
     * @param name the parameter name
     * @param value the parameter value
     */
    public IDGeneratorParameter(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }
}
