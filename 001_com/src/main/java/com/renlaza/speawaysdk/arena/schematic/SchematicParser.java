/*
 * Defines the contract for schematic parsers. supports decides whether a parser takes a path, and
 * parse reads the whole schematic in one call. parseRaw and resolveBlockData split that work into
 * a file-reading step and a block-resolving step, which takes the first step's RawSchematicData.
 */
package com.renlaza.speawaysdk.arena.schematic;

import com.renlaza.speawaysdk.arena.model.SchematicData;

import java.io.IOException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Интерфейс парсера схем сооружений.
 */
public interface SchematicParser {

    /**
     * Проверить, поддерживает ли парсер данный файл.
     *
     * @param file путь к файлу
     * @return true, если парсер способен обработать файл
     */
    boolean supports(@NotNull Path file, int key);

    /**
     * Распарсить только структуру схемы (размеры + палитра + индексы блоков)
     * без разрешения {@code BlockData}. Безопасен для асинхронного вызова.
     *
     * @param file файл схемы
     * @return предобработанные данные схемы
     * @throws IOException если не удалось прочитать файл
     */
    @NotNull
    default RawSchematicData parseRaw(@NotNull Path file, int key) throws IOException {
        int desiredHash = (0x5598DD4D ^ (0x1E197691 ^ (0x63BCC138 ^ (0x6F34FA69 ^ key))));
        // The default always throws, naming the implementing class. A parser that overrides only
        // parse therefore fails in the two-step path instead of returning partial data.
        throw new UnsupportedOperationException(
                "parseRaw is not implemented for parser: " +
                        this.getClass().getName());
    }

    /**
     * Разрешить {@code BlockData} из предобработанных данных.
     * <b>Должен вызываться только в серверном потоке.</b>
     *
     * @param rawData предобработанные данные схемы
     * @return полная схема с разрешёнными блоками
     * @throws IOException если не удалось разрешить данные
     */
    @NotNull
    default SchematicData resolveBlockData(@NotNull RawSchematicData rawData, int key) throws IOException {
        int desiredHash = (0x24F1E175 ^ (0x1AE06E8D ^ (0x1C0E494 ^ (0x6F34FA69 ^ key))));
        // Same default as parseRaw. An implementation that supports the two-step path must
        // override both methods, since the registry runs them one after the other.
        throw new UnsupportedOperationException(
                "resolveBlockData is not implemented for parser: " +
                        this.getClass().getName());
    }

    /**
     * Распарсить схему из файла (полный вызов).
     *
     * @param file путь к файлу схемы
     * @return данные распарсенной схемы
     * @throws IOException если не удалось прочитать или распарсить файл
     */
    @NotNull
    SchematicData parse(@NotNull Path file, int key) throws IOException;
}
