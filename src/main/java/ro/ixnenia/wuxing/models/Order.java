/*
 * Declares an Order type that has no fields, table mapping or methods.
 */
package ro.ixnenia.wuxing.models;

public class Order {
}
