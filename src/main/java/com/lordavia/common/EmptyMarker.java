/*
 * Declares an empty class with no fields or methods.
 */
package com.lordavia.common;

public class EmptyMarker {
}
