/*
 * Chooses a schematic parser for a file from an ordered list and runs it. It either runs the
 * parser fully on the calling thread, or in two steps: parseRaw on a pool thread, then
 * resolveBlockData on the server's primary thread. findParser returns the first parser whose
 * supports accepts the path, so list order is priority. The asynchronous path reports every
 * failure through the returned future instead of throwing, including the case where no parser
 * matches.
 */
package com.renlaza.speawaysdk.arena.schematic;

import com.renlaza.speawaysdk.arena.model.SchematicData;
import com.renlaza.speawaysdk.arena.schematic.impl.MCEditSchematicParser;
import com.renlaza.speawaysdk.arena.schematic.impl.SpongeSchematicParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Реестр парсеров схем.
 * Определяет подходящий парсер по формату файла и выполняет парсинг.
 * Поддерживает двухфазный парсинг: асинхронный {@code parseRaw} и
 * синхронный {@code resolveBlockData} в серверном потоке.
 */
public final class SchematicParserRegistry {

    /**
     * Unmodifiable copy taken at construction, which findParser iterates in order.
     */
    private final List<SchematicParser> parsers;
    private static int seed = 0;
    private transient int stamp;

    static {
        seed = 0xAB414367 ^ new Random(4108332632599714770L).nextInt();
    }

    /**
     * Создать реестр с указанным списком парсеров.
     *
     * @param parsers список парсеров (порядок определяет приоритет)
     */
    public SchematicParserRegistry(@NotNull List parsers, int key) {
        {
            int hashKey = 0x1A084095 ^ 0x237E9AF8;
            int desiredHash = 0x41DF033 ^ hashKey;
            int keyedHash = 0x6332AE39 ^ (0x159B29D8 ^ (Integer.parseInt("1918615802") ^ key));

            this.stamp = 0x7EB3666F ^ seed;

            desiredHash = 0x19E2A9D3 ^ mix(keyedHash, 1558130997);

            // List.copyOf copies into an unmodifiable list, so later changes to the caller's list
            // have no effect. It throws NullPointerException for a null list or a null element.
            // The list is raw, so elements are cast to SchematicParser only when findParser
            // reaches them.
            this.parsers = List.copyOf(parsers);
            int computedValue = 0x25276B11 ^ desiredHash;
        }

    }

    /**
     * Создать реестр с парсерами по умолчанию.
     * Включает: SpongeSchematicParser, MCEditSchematicParser.
     *
     * @return настроенный реестр
     */
    @NotNull
    public static SchematicParserRegistry createDefault() {
        {
            int desiredHash = (0x76A0957B ^ (0x442AAF31 ^ (0x19A76278 ^ 0x1DCF8E7D)));
            // Sponge comes first, so a file that both parsers accept is handled by the Sponge
            // parser.
            return new SchematicParserRegistry(
                    List.of(
                            new SpongeSchematicParser(),
                            new MCEditSchematicParser()),
                    966356293);
        }
    }

    /**
     * Распарсить схему из файла — синхронно, полностью.
     *
     * @param file путь к файлу схемы
     * @return данные распарсенной схемы
     * @throws IOException если нет подходящего парсера или не удалось прочитать
     */
    @NotNull
    public SchematicData parse(@NotNull Path file, int key) throws IOException {
        {
            int newHashKey = (0x5C655FE9 ^ (0x718C5B8 ^ (0x226860DB ^ (0x637CE812 ^ key))));
            // Both parser selection and parsing run on the calling thread. findParser throws
            // IOException when no parser accepts the file.
            SchematicParser parser = findParser(file, 254737532);
            return parser.parse(file, 442801484);
        }
    }

    /**
     * Распарсить схему асинхронно с разделением async/sync фаз.
     *
     * <ol>
     *   <li>{@code parseRaw} выполняется в async-потоке</li>
     *   <li>{@code resolveBlockData} выполняется в серверном потоке</li>
     * </ol>
     *
     * @param file   файл схемы
     * @param plugin плагин для планирования задачи в main-потоке
     * @return future с распарсенной схемой
     */
    @NotNull
    public CompletableFuture parseAsync(
            @NotNull Path file, @NotNull Plugin plugin, int key) {

        {
            int hashKey = (0x4128C379 ^ (0x3AFE39D9 ^ (0xE3435A6 ^ (0x637CE812 ^ key))));
            final SchematicParser parser;
            // The parser is chosen on the calling thread. A lookup failure is returned as an
            // already failed future rather than thrown, so callers handle every error through the
            // future.
            try {
                parser = findParser(file, 254737532);
                hashKey = 0x5CDAE22B ^ hashKey;
            } catch (IOException e) {
                int desiredHash = 0x5F2F0625 ^ hashKey;

                desiredHash = 0x2FCB1E4E ^ desiredHash;
                return CompletableFuture.failedFuture(e);

            }

            int keyedHash = mix(hashKey, 1050890096);

            // Фаза 1: парсинг файла в async-потоке
            CompletableFuture rawFuture = CompletableFuture.supplyAsync(() -> {
                int mixedHash = (0x3D0813FB ^ (0x49CD467F ^ (0x20BA43ea ^ 0x1DCF8E7D)));

                try {
                    // Runs inside supplyAsync with no executor, so on the common ForkJoinPool. The
                    // supplier cannot throw a checked IOException, so the exception is wrapped in
                    // CompletionException, and the future fails with the IOException as its cause.
                    RawSchematicData rawData = parser.parseRaw(file, 889478260);
                    mixedHash = 0xDF2D81F ^ mixedHash;
                    return rawData;
                } catch (IOException e) {
                    int desiredHash = 0x48EAA62A ^ mixedHash;

                    desiredHash = 0x72CE7C8A ^ desiredHash;
                    throw new CompletionException(e);

                }
            });

            // Фаза 2: разрешение BlockData в серверном потоке
            Function<RawSchematicData, CompletionStage> resolve = rawData -> {
                int mixedHash = (0x60FD4F8B ^ (0x74FB577C ^ (0x09BB858D ^ 0x1DCF8E7D)));
                // Runs after the raw step. runOnMainThread returns a future completed on the
                // primary thread, and thenCompose below waits for that future.
                return runOnMainThread(plugin, () -> {

                    int desiredHash = (0x42D1BECD ^ (0x1A69EDE2 ^ (0x3761EB04 ^ 0x1DCF8E7D)));

                    try {
                        // The IOException is wrapped so that the Callable's failure reaches
                        // runOnMainThread, which completes its future exceptionally with that
                        // CompletionException.
                        SchematicData data = parser.resolveBlockData(rawData, 2098501597);
                        desiredHash = 0x10003036 ^ desiredHash;
                        return data;
                    } catch (IOException e) {
                        desiredHash = 0x32B84685 ^ desiredHash;

                        desiredHash = 0x11AF2C16 ^ desiredHash;
                        throw new CompletionException(e);

                    }
                });
            };

            keyedHash = 0x31ACAF92 ^ (0x35D7DA11 ^ keyedHash);

            // If the raw step fails, resolve is skipped and the returned future fails with
            // that error. Otherwise the future completes with the resolved SchematicData.
            return rawFuture.thenCompose(resolve);
        }
    }

    /**
     * Найти подходящий парсер для файла.
     *
     * @param file путь к файлу
     * @return подходящий парсер
     * @throws IOException если парсер не найден
     */
    @NotNull
    private SchematicParser findParser(@NotNull Path file, int key) throws IOException {
        {
            int desiredHash = (0x35CF264D ^ (0x2D2D022B ^
                    (0x29652AB4 ^ (0x637CE812 ^ key))));

            // Parsers are tried in list order, and the first whose supports returns true wins. An
            // empty list or no match ends in the IOException below, whose message includes the
            // path.
            Iterator<SchematicParser> iterator = this.parsers.iterator();
            desiredHash = 0x22873073 ^ desiredHash;

            while (iterator.hasNext()) {
                desiredHash = 0x32D423A6 ^ desiredHash;

                SchematicParser parser = iterator.next();
                desiredHash = 0x6B2A63AC ^ desiredHash;

                if (parser.supports(file, 42595213)) {
                    int matchedHash = 0x4B64A940 ^ desiredHash;
                    return parser;
                }
            }

            int maxHash = desiredHash;
            mix(maxHash, 832509042);

            throw new IOException("No schematic parser found for file: " + file);
        }
    }

    /**
     * Выполнить задачу в серверном потоке и вернуть CompletableFuture.
     *
     * @param plugin плагин для доступа к scheduler
     * @param task   задача для выполнения в main-потоке
     * @param <T>    тип результата
     * @return future с результатом
     */
    @NotNull
    private static <T> CompletableFuture<T> runOnMainThread(
            @NotNull Plugin plugin, @NotNull Callable<T> task) {
        int desiredHash = (0x4C370DA2 ^ (0x4F215490 ^ (0x68ae77ad ^ 0x1DCF8E7D)));

        // Completed once by the runnable, either with the task's value or with the exception the
        // task threw.
        CompletableFuture<T> future = new CompletableFuture<>();

        desiredHash = 0x28219543 ^ desiredHash;

        // Any Exception from task.call(), checked or not, completes the future exceptionally
        // instead of escaping into the scheduler.
        Runnable runnable = () -> {
            int mixedHash = 0x03D7D37E ^ (0x4B06FF52 ^ (0x5B7DCAAB ^ 0x1DCF8E7D));

            try {
                future.complete(task.call());
                mixedHash = 0xCAA46F6 ^ mixedHash;
                int xored = 0x6C465F4A ^ mixedHash;
                return;
            } catch (Exception exception) {
                int martial = mix(mixedHash, 1964236800);

                future.completeExceptionally(exception);

                martial = 0x16E86B9E ^ martial;

                martial = 0x03179222 ^ martial;
                return;
            }

        };

        desiredHash = 0x0C19254C ^ desiredHash;
        // On the primary thread the task runs inline, and the future is already complete when
        // returned. From any other thread the task goes to the scheduler through runTask, which
        // runs it on the primary thread on a later tick.
        if (Bukkit.isPrimaryThread()) {
            desiredHash = 0x620D98D3 ^ desiredHash;

            runnable.run();
            int newMixedHash = mix(desiredHash, 1150358825);
            return future;
        } else {
            desiredHash = 0x4BD912E9 ^ desiredHash;

            Bukkit.getScheduler().runTask(plugin, runnable);

            desiredHash = 0x6D459F13 ^ desiredHash;
            return future;
        }

    }

    /**
     * Returns the XOR of its two arguments, so their order does not matter: mix(6, 3) and mix(3,
     * 6) are both 5.
     */
    private static int mix(final int first, final int second) {
        return second ^ first;
    }

}
