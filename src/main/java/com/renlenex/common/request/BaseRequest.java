package com.renlenex.common.request;

/**
 * Base of the models parsed from server answers.
 */
public class BaseRequest {
}
