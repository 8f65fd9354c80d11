/*
 * Marker interface with no methods; an exception joins the non-critical category by implementing
 * it.
 */
package io.ixmevo.swark.common.exception;

public interface NonCriticalException {
}
