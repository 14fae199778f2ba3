/*
 * The step an admin's arena setup session is at.
 */
package com.renlaza.speawaysdk.arena.session;

public enum ArenaSetupState {
    IDLE
}
