/*
 * Type-safe enumeration of three qualifier usages, where readResolve maps each deserialized copy
 * back to its shared constant so that identity comparisons keep working.
 */
package biz.c24.io.api.data.swift;

import java.io.Serializable;

public class QualifierUsageEnum implements Serializable {

	public static final QualifierUsageEnum MANDATORY = new QualifierUsageEnum("Mandatory");
	public static final QualifierUsageEnum OPTIONAL = new QualifierUsageEnum("Optional");
	public static final QualifierUsageEnum OR = new QualifierUsageEnum("Or");
	private final String name;

	private QualifierUsageEnum(final String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}

	private static int nextOrdinal = 0;
	/**
	 * The three constants are built before nextOrdinal's own initializer runs, so they get 0, 1
	 * and 2 in the order of INSTANCES, which readResolve relies on.
	 */
	private final int ordinal = nextOrdinal++;
	private static final QualifierUsageEnum[] INSTANCES = { MANDATORY, OPTIONAL, OR };

	private Object readResolve() {
		return INSTANCES[ordinal];
	}

	public static QualifierUsageEnum[] getEnumArray() {
		QualifierUsageEnum[] arr = new QualifierUsageEnum[INSTANCES.length];
		System.arraycopy(INSTANCES, 0, arr, 0, INSTANCES.length);
		return arr;
	}

	/**
	 * Matches names exactly and case-sensitively; returns null when no name matches.
	 */
	public static QualifierUsageEnum getEnumValue(String name) {
		for (int i = 0; i < INSTANCES.length; i++) {
			if (INSTANCES[i].getName().equals(name)) {
				return INSTANCES[i];
			}
		}
		return null;
	}
}
