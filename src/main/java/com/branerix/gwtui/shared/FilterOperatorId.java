package com.branerix.gwtui.shared;

/**
 * The filter operators of the grids, by the ids the backend names them with.
 */
public enum FilterOperatorId {
	EQUALS,
	NOT_EQUALS,
	EMPTY,
	NOT_EMPTY,
	STARTS_WITH,
	NOT_STARTS_WITH,
	ENDS_WITH,
	NOT_ENDS_WITH,
	CONTAINS,
	NOT_CONTAINS,
	LESS_THAN,
	NOT_LESS_THAN,
	GREATER_THAN,
	NOT_GREATER_THAN,
	CHECKED,
	UNCHECKED,
	CHECKED_UNCHECKED
}
