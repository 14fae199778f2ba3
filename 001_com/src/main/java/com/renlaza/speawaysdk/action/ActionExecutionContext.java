/*
 * What an action handler reports to while it runs: warnings about a bad payload.
 */
package com.renlaza.speawaysdk.action;

public interface ActionExecutionContext {

    void warn(String message);
}
