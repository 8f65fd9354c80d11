/*
 * Empty marker class with no fields or methods of its own.
 */
package io.ixmevo.swark.redisson;

public class NullValue {
}
