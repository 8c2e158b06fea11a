package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * A parameter of the id generator that a ComplexDataType's
 * {@link IDGeneratorMethodEnum generator method} names. A type only holds its parameters
 * (see ComplexDataType.getIdGeneratorParameters); the runtime reads nothing from them.
 */
public class IDGeneratorParameter implements Serializable
{
}
