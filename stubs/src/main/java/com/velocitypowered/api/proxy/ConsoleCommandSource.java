// Stand-in for the Velocity API type com.velocitypowered.api.proxy.ConsoleCommandSource (an Adventure Audience).
package com.velocitypowered.api.proxy;

import net.kyori.adventure.audience.Audience;

public interface ConsoleCommandSource extends Audience {
}
