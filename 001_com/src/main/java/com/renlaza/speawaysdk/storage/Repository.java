/*
 * A store of entities by id. Every call runs asynchronously and reports its outcome through the
 * returned future; a lookup of an absent id gives an empty Optional rather than a failure.
 */
package com.renlaza.speawaysdk.storage;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface Repository<T, ID> {

    CompletableFuture<Optional<T>> findById(ID id);

    CompletableFuture<List<T>> findAll();

    CompletableFuture<Void> save(T entity);

    CompletableFuture<Void> deleteById(ID id);

    CompletableFuture<Boolean> existsById(ID id);
}
