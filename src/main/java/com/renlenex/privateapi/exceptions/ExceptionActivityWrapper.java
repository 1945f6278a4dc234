package com.renlenex.privateapi.exceptions;

/**
 * Marker type for the class passed to {@link ExceptionHandler#register}.
 *
 * @see ExceptionHandler
 */
public interface ExceptionActivityWrapper {

}
