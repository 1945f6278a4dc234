/*
 * Abstract base joining ExceptionActivity and ExceptionActivityWrapper, adding no members.
 */
package com.renlenex.camera2.activity;

import com.renlenex.privateapi.exceptions.ExceptionActivityWrapper;

public abstract class SimpleExceptionActivity extends ExceptionActivity implements ExceptionActivityWrapper {
}
