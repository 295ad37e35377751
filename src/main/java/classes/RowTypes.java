/*
 * Row kinds whose ordinals serve as list view-type numbers.
 */
package classes;

public enum RowTypes {
    LIST_ITEM, HEADER_ITEM
}
