/*
 * A MessagingBackend on Redis pub/sub: publish goes through a pooled client, and each subscribed
 * channel gets its own connection on a daemon thread that hands every message to the channel's
 * handler. subscribe returns once Redis has confirmed the subscription (or after five seconds).
 * shutdown unsubscribes everything and closes the pool.
 */
package com.renlaza.speawaysdk.messaging;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

import redis.clients.jedis.BinaryJedisPubSub;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPooled;

public final class RedisMessagingBackend implements MessagingBackend {

    private static final Logger LOGGER = Logger.getLogger(RedisMessagingBackend.class.getName());

    private final URI uri;
    private final JedisPooled redis;
    /**
     * One entry per subscribe call; the copy-on-write list lets shutdown iterate while other
     * threads add entries.
     */
    private final List<BinaryJedisPubSub> subscriptions = new CopyOnWriteArrayList<>();
    /**
     * Cleared by shutdown and read by the subscription threads, so errors caused by shutting down
     * are not logged.
     */
    private volatile boolean active = true;

    public RedisMessagingBackend(@NotNull String url) {
        this.uri = URI.create(url);
        // The pool serves publish only; each subscription opens its own connection from uri
        // because a subscribing connection blocks.
        this.redis = new JedisPooled(uri);
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void publish(String channel, byte[] payload) {
        redis.publish(channel.getBytes(StandardCharsets.UTF_8), payload);
    }

    @Override
    public void subscribe(String channel, Consumer<byte[]> handler) {
        // Released by onSubscribe, so the caller can wait until Redis confirms the channel.
        CountDownLatch subscribed = new CountDownLatch(1);
        BinaryJedisPubSub pubSub = new BinaryJedisPubSub() {
            @Override
            public void onSubscribe(byte[] name, int count) {
                subscribed.countDown();
            }

            @Override
            public void onMessage(byte[] name, byte[] message) {
                // Catching here logs a failing handler and keeps the subscription receiving later
                // messages.
                try {
                    handler.accept(message);
                } catch (RuntimeException e) {
                    LOGGER.log(Level.WARNING, "Handler of channel " + channel + " failed", e);
                }
            }
        };
        // Registered before the thread starts, so shutdown can reach it even while subscribe is
        // still waiting.
        subscriptions.add(pubSub);
        Thread thread = new Thread(() -> {
            try (Jedis jedis = new Jedis(uri)) {
                // Blocks this thread until unsubscribed or the connection fails; the connection is
                // then closed.
                jedis.subscribe(pubSub, channel.getBytes(StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                // After shutdown, an ended subscription is expected, so only an unexpected end is
                // logged.
                if (active) LOGGER.log(Level.WARNING, "Subscription to " + channel + " ended", e);
            }
        }, "RenlazaSDK-Redis-" + channel);
        // A daemon thread does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
        try {
            // The await result is ignored: after five seconds the method returns unconfirmed, and
            // Redis pub/sub does not hold messages published before the subscription takes effect.
            subscribed.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void shutdown() {
        active = false;
        for (BinaryJedisPubSub pubSub : subscriptions) {
            try {
                // Skips subscriptions whose thread has not subscribed yet or has already ended.
                if (pubSub.isSubscribed()) pubSub.unsubscribe();
            } catch (RuntimeException ignored) {
                // the connection may already be gone
            }
        }
        subscriptions.clear();
        redis.close();
    }
}
