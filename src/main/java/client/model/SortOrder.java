/*
 * Sort direction choice with two constants and no fields or behavior.
 */
package client.model;

public enum SortOrder {
    ASCENDING,
    DESCENDING
}
