/*
 * Gives Jackson one naming rule for fields, getters and setters alike: the logical properties "id"
 * and "name" are read and written under the JSON names passed to the constructor, and every other
 * property keeps the name Jackson derived.
 */
package com.ca.cdd.plugins.ra.utils;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.AnnotatedField;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;

/**
 * Reads a resource's id and name from two other JSON fields, e.g. ("deploymentPlanId", "deploymentPlan").
 */
public class RaResourceNamingStrategy extends PropertyNamingStrategy {
	private final String idField;
	private final String nameField;

	public RaResourceNamingStrategy(String idField, String nameField) {
		this.idField = idField;
		this.nameField = nameField;
	}

	private String translate(String defaultName) {
		// The match is exact and case-sensitive, so a property named "Id" or "ID" keeps its
		// default name.
		if ("id".equals(defaultName))
			return idField;
		if ("name".equals(defaultName))
			return nameField;
		// Properties other than id and name pass through unchanged.
		return defaultName;
	}

	@Override
	public String nameForField(MapperConfig<?> config, AnnotatedField field, String defaultName) {
		return translate(defaultName);
	}

	@Override
	public String nameForGetterMethod(MapperConfig<?> config, AnnotatedMethod method, String defaultName) {
		return translate(defaultName);
	}

	@Override
	public String nameForSetterMethod(MapperConfig<?> config, AnnotatedMethod method, String defaultName) {
		return translate(defaultName);
	}
}
