/*
 * Places arena instances from templates and takes them down again. Both calls report their outcome
 * through the returned future.
 */
package com.renlaza.speawaysdk.arena.provisioner;

import com.renlaza.speawaysdk.arena.model.ArenaInstance;
import com.renlaza.speawaysdk.arena.model.ArenaTemplate;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

public interface ArenaProvisioner {

    @NotNull
    CompletableFuture<ArenaInstance> provision(@NotNull ArenaTemplate template);

    @NotNull
    CompletableFuture<Void> deprovision(@NotNull ArenaInstance instance);
}
