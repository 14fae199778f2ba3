// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit;

/** A player's game mode. */
public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
