/*
 * Logs its message or cause under the PARSING category whenever an instance is constructed, even
 * before or without it being thrown.
 */
package wsk.key.p12.utils;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;

public class EntityDeliveryServiceParserException extends Exception {
    private static final long serialVersionUID = 1L;

    public EntityDeliveryServiceParserException(String detailMessage) {
        super(detailMessage);
        DpsLog.e(DpsLogCategory.PARSING, detailMessage);
    }

    public EntityDeliveryServiceParserException(Throwable throwable) {
        super(throwable);
        DpsLog.e(DpsLogCategory.PARSING, throwable);
    }
}
