/*
 * What an island upgrade raises: nothing, the protection radius, the member limit or the coop
 * limit.
 */
package com.renlaza.speawaysdk.island.api.upgrade;

public enum UpgradeEffect {
    NONE,
    PROTECTION_RADIUS,
    MEMBER_LIMIT,
    COOP_LIMIT
}
