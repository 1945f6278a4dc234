package com.renlenex.privateapi.utils;

/**
 * An interface holding readable names for the phrases used to transfer back-end status for some api.
 */
public interface ApiRequestStatus {

    String REASON_USER_NOT_FOUND = "user_not_found";

    /**
     * Codes run from invalid (-1) through progress (0) to completed (2).
     */
    int STATUS_COMPLETED = 2;
    int STATUS_FAILED = 1;
    int STATUS_PROGRESS = 0;
    int STATUS_INVALID = -1;
}
