/*
 * Holds a schematic's sizes along X, Y and Z, the palette block strings and a flat array of
 * palette indices, and builds its toString, hashCode and equals at first use by calling
 * ObjectMethods.bootstrap through method handles. Each of those three methods goes to a static
 * helper that reads a cached CallSite from a shared nine-slot array, or links one from the
 * bootstrap handle and five field getter handles, each cached in its own slot. Slots are filled
 * once and never replaced, and a linking failure is stored as a LinkageError and rethrown on every
 * later call.
 */
package com.renlaza.speawaysdk.arena.schematic;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.TypeDescriptor;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.runtime.ObjectMethods;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.NotNull;

/**
 * Предварительно распарсенные данные схемы без разрешения {@code BlockData}.
 *
 * <p>Содержит размеры схемы, список строковых представлений блоков из палитры
 * и плоский массив индексов (ссылки в {@code paletteStates}).</p>
 *
 * @param width        ширина схемы (ось X)
 * @param height       высота схемы (ось Y)
 * @param length       длина схемы (ось Z)
 * @param paletteStates список строк блоков палитры
 * @param blockIndices плоский массив индексов палитры
 */
public record RawSchematicData(
        int width,
        int height,
        int length,
        @NotNull List<String> paletteStates,
        @NotNull int[] blockIndices) {
    private static int seed = 0;

    static {
        seed = 0xA04F803D ^ new Random(7260077520008336646L).nextInt();
    }

    /**
     * Delegates to the canonical constructor, so the record holds exactly the five given values
     * and key has no effect on them. paletteStates arrives as a raw List, so nothing here checks
     * that its elements are strings.
     */
    public RawSchematicData(int width, int height, int length, @NotNull List paletteStates, @NotNull int[] blockIndices,
            int key) {
        this(width, height, length, paletteStates, blockIndices);
        int step1 = 0x7830B463 ^ 0x75170891;
        int step2 = 0x1770BB25 ^ step1;
        int step3 = 0x3F033150 ^ (0x632FAC4B ^ (Integer.parseInt("61080436") ^ key));
        int step4 = 0x636A2D58 ^ step3;
    }

    /**
     * The text comes from the ObjectMethods toString recipe over the five components, in the form
     * RawSchematicData[width=..., ...]. blockIndices is shown by the array's default Object
     * string, not by its contents.
     */
    @Override
    public final String toString() {
        int desiredHash = (0x15E7CBDF ^ (0x540A2AB3 ^ (0x13C6DF78 ^ 0x1AA851)));
        return toStringSite(this);
    }

    /**
     * The hash combines the component hashes the way ObjectMethods does. blockIndices contributes
     * its identity hash, so two records whose index arrays have equal contents but are different
     * arrays usually hash differently.
     */
    @Override
    public final int hashCode() {
        int currentHash = (0x729F4D5A ^ (0x7EFD0FCC ^ (0x51C2E24A ^ 0x1AA851)));
        return hashCodeSite(this);
    }

    /**
     * Compares the five components as linked by ObjectMethods: ints by value, paletteStates with
     * its own equals, and blockIndices by reference. Records built from two separate arrays with
     * the same contents are therefore not equal. The result is false for null or for an object of
     * another class.
     */
    @Override
    public final boolean equals(Object object) {
        int hashEquals = (0x29E1F783 ^ (0x6725BC80 ^ (0x59727B9D ^ 0x1AA851)));
        return equalsSite(this, object);
    }

    /**
     * Returns the stored component exactly as width() does, and key does not affect the result.
     * The same holds for the other key-taking accessors below.
     */
    public int width(int key) {
        int current = (0x75390509 ^ (0x221369E2 ^ (0x66E76C48 ^ (0x1AA851 ^ key))));
        return this.width;
    }

    public int height(int key) {
        int newKey = (0xA6042F1 ^ (0x41734DB2 ^ (0x21C9BCEE ^ (0x1AA851 ^ key))));
        return height;
    }

    public int length(int key) {
        int currentHash = (0xC5AC97 ^ (0x7DD5BB41 ^ (0x4EFD81E2 ^ (0x1AA851 ^ key))));
        return length;
    }

    /**
     * Returns the stored list reference.
     */
    public @NotNull List<String> paletteStates(int key) {
        int hash = (0x5B0260D1 ^ (0x21B35C3A ^ (0x18621127 ^ (0x1AA851 ^ key))));
        return paletteStates;
    }

    /**
     * Returns the stored array itself, so writes through it change what every holder of this
     * record sees.
     */
    public @NotNull int[] blockIndices(int key) {
        int notUsed = (0x579114DA ^ (0x58D66E93 ^ (0x1F106D4A ^ (0x1AA851 ^ key))));
        return blockIndices;
    }

    /**
     * Slot 0 holds the linked toString CallSite. On the first call it is built from the bootstrap
     * handle, this class's lookup, the name, the (RawSchematicData)String type, the record class,
     * the semicolon-separated component names and the five getters. ObjectMethods pairs names with
     * getters by position, so both must stay in the same order.
     */
    private static String toStringSite(RawSchematicData data) {
        final CallSiteLinkage cached = CallSiteLinkage.cells.get(0);
        CallSiteLinkage linkage;
        if (cached != null)
            linkage = cached;
        else {
            // Only LinkageError is caught. site() turns every non-Error failure into
            // BootstrapMethodError, which is a LinkageError, so a failed link is stored in slot 0
            // and get() rethrows it on this call and every later one. Other Errors pass through
            // and leave the slot empty, so the next call tries again.
            try {
                linkage = CallSiteLinkage.keep(
                        0, CallSiteLinkage.site(
                                objectMethodsBootstrap(),
                                MethodHandles.lookup(),
                                "toString",
                                toStringType(),
                                RawSchematicData.class,
                                "width;height;length;paletteStates;blockIndices",
                                widthGetter(),
                                heightGetter(),
                                lengthGetter(),
                                paletteStatesGetter(),
                                blockIndicesGetter()),
                        null);
            } catch (final LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to match the target exactly. The
            // RawSchematicData argument and the String cast make it (RawSchematicData)String, the
            // type site() already checked.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(data);
        } catch (final Throwable throwable) {
            // pass() rethrows the throwable unchanged, so anything thrown by the linked method
            // reaches the caller without wrapping.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 1 caches the handle for ObjectMethods.bootstrap, shared by all three linked methods. A
     * ReflectiveOperationException from the lookup is turned into a LinkageError by failure() and
     * stored, so later calls rethrow the same error instead of retrying.
     */
    private static MethodHandle objectMethodsBootstrap() {
        final CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        CallSiteLinkage linkage;
        if (cached != null)
            linkage = cached;
        else {
            try {
                linkage = CallSiteLinkage.keep(
                        1, MethodHandles.lookup().findStatic(ObjectMethods.class, "bootstrap", bootstrapType()),
                        null);
            } catch (final ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (final LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches the signature of ObjectMethods.bootstrap: lookup, method name, requested type,
     * record class, names string, and the getter handles as one MethodHandle array, returning
     * Object. findStatic fails unless it matches exactly.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] {
                MethodHandles.Lookup.class,
                String.class,
                TypeDescriptor.class,
                Class.class,
                String.class,
                MethodHandle[].class
        });
    }

    /**
     * Passed as the requested type and also read by site() as arguments[2] to check the linked
     * target, so it must agree with the argument and the String cast in toStringSite.
     */
    private static MethodType toStringType() {
        return MethodType.methodType(String.class, new Class<?>[] {
                RawSchematicData.class
        });
    }

    /**
     * Slots 2 to 6 cache the getters for width, height, length, paletteStates and blockIndices,
     * shared by all three linked methods. The lookup is created inside this class, so findGetter
     * can reach the private component fields. The field type given must equal the declared one,
     * here int.
     */
    private static MethodHandle widthGetter() {
        final CallSiteLinkage cached = CallSiteLinkage.cells.get(2);
        CallSiteLinkage linkage;
        if (cached != null)
            linkage = cached;
        else {
            try {
                linkage = CallSiteLinkage.keep(
                        2, MethodHandles.lookup().findGetter(RawSchematicData.class, "width", int.class),
                        null);
            } catch (final ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
            } catch (final LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodHandle heightGetter() {
        final CallSiteLinkage cached = CallSiteLinkage.cells.get(3);
        CallSiteLinkage linkage;
        if (cached != null)
            linkage = cached;
        else {
            try {
                linkage = CallSiteLinkage.keep(
                        3, MethodHandles.lookup().findGetter(RawSchematicData.class, "height", int.class),
                        null);
            } catch (final ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(error));
            } catch (final LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodHandle lengthGetter() {
        final CallSiteLinkage cached = CallSiteLinkage.cells.get(4);
        CallSiteLinkage linkage;
        if (cached != null)
            linkage = cached;
        else {
            try {
                linkage = CallSiteLinkage.keep(
                        4, MethodHandles.lookup().findGetter(RawSchematicData.class, "length", int.class),
                        null);
            } catch (final ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(error));
            } catch (final LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Uses List.class, the field's erased type; the String type argument plays no part in the
     * field lookup.
     */
    private static MethodHandle paletteStatesGetter() {
        final CallSiteLinkage cached = CallSiteLinkage.cells.get(5);
        CallSiteLinkage linkage;
        if (cached != null)
            linkage = cached;
        else {
            try {
                linkage = CallSiteLinkage.keep(
                        5,
                        MethodHandles.lookup().findGetter(RawSchematicData.class, "paletteStates", List.class),
                        null);
            } catch (final ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(5, null, CallSiteLinkage.failure(error));
            } catch (final LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * int[].class must match the component's array type exactly.
     */
    private static MethodHandle blockIndicesGetter() {
        final CallSiteLinkage cached = CallSiteLinkage.cells.get(6);
        CallSiteLinkage linkage;
        if (cached != null)
            linkage = cached;
        else {
            try {
                linkage = CallSiteLinkage.keep(
                        6,
                        MethodHandles.lookup().findGetter(RawSchematicData.class, "blockIndices", int[].class),
                        null);
            } catch (final ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(error));
            } catch (final LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Slot 7 holds the hashCode CallSite, linked with the same names and getters as toString but
     * with the name hashCode and the type (RawSchematicData)int. Getters already cached by an
     * earlier toString link are reused.
     */
    private static int hashCodeSite(RawSchematicData data) {
        final CallSiteLinkage cached = CallSiteLinkage.cells.get(7);
        CallSiteLinkage linkage;
        if (cached != null)
            linkage = cached;
        else {
            try {
                linkage = CallSiteLinkage.keep(
                        7,
                        CallSiteLinkage.site(
                                objectMethodsBootstrap(),
                                MethodHandles.lookup(),
                                "hashCode",
                                hashCodeType(),
                                RawSchematicData.class,
                                "width;height;length;paletteStates;blockIndices",
                                widthGetter(),
                                heightGetter(),
                                lengthGetter(),
                                paletteStatesGetter(),
                                blockIndicesGetter()),
                        null);
            } catch (final LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            // The (int) cast gives invokeExact the int return type the target was checked
            // against.
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(data);
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodType hashCodeType() {
        return MethodType.methodType(
                int.class,
                new Class<?>[] {
                        RawSchematicData.class
                });
    }

    /**
     * Slot 8 holds the equals CallSite, typed (RawSchematicData, Object)boolean. Failures are
     * cached and rethrown the same way as for the other two methods.
     */
    private static boolean equalsSite(RawSchematicData data, Object other) {
        final CallSiteLinkage cached = CallSiteLinkage.cells.get(8);
        CallSiteLinkage linkage;
        if (cached != null)
            linkage = cached;
        else {
            try {
                linkage = CallSiteLinkage.keep(
                        8,
                        CallSiteLinkage.site(
                                objectMethodsBootstrap(),
                                MethodHandles.lookup(),
                                "equals",
                                equalsType(),
                                RawSchematicData.class,
                                "width;height;length;paletteStates;blockIndices",
                                widthGetter(),
                                heightGetter(),
                                lengthGetter(),
                                paletteStatesGetter(),
                                blockIndicesGetter()),
                        null);
            } catch (final LinkageError error) {
                linkage = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            // Both arguments and the boolean cast must match the linked type exactly. The
            // second argument is passed as Object, whatever its runtime class.
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(data, other);
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodType equalsType() {
        return MethodType.methodType(
                boolean.class,
                new Class<?>[] {
                        RawSchematicData.class,
                        Object.class
                });
    }

    /**
     * Holds one slot's outcome: either the linked value or the LinkageError met while linking. An
     * entry is never replaced once set.
     */
    private static final class CallSiteLinkage {
        /**
         * Nine slots: 0 is the toString site, 1 the bootstrap handle, 2 to 6 the five getters, 7
         * the hashCode site and 8 the equals site. A new slot index needs a larger array.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the entry only if the slot is still empty, and then the slot is
         * read back. When two threads link at once, both use whichever entry landed first, even if
         * the losing thread reached another outcome, such as a stored error against a success.
         */
        static CallSiteLinkage keep(
                final int cell,
                final Object value,
                final LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on every call, so a failed slot is never retried.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        static Object site(
                final MethodHandle bootstrap,
                final Object... arguments) {
            try {
                // arguments[2] is the requested MethodType, because the bootstrap takes lookup,
                // name and type first. The result must be a CallSite whose target has exactly that
                // type; otherwise WrongMethodTypeException or ClassCastException is thrown. Like
                // any other non-Error, that exception is wrapped in BootstrapMethodError below,
                // while Errors pass through unchanged.
                final Object site = bootstrap.invokeWithArguments(arguments);
                if (site instanceof CallSite)
                    if (((CallSite) site).getTarget().type().equals(arguments[2]))
                        return site;
                    else
                        throw new WrongMethodTypeException();
                else
                    throw new ClassCastException();
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(
                final MethodHandle bootstrap,
                final Object... arguments) {
            try {
                Object value = null;
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                value = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException exc) {
            // Keeps a LinkageError cause as it is; otherwise the reflective exception is mapped by
            // its kind.
            return exc.getCause() instanceof final LinkageError error ? error
                    : getLinkageError(exc);
        }

        /**
         * Starts from IncompatibleClassChangeError and swaps in the matching error for the three
         * known kinds. These are distinct classes, so at most one check applies. Example: a
         * NoSuchFieldException without a cause becomes a NoSuchFieldError with the same message,
         * whose cause is that exception.
         */
        private static LinkageError getLinkageError(final ReflectiveOperationException exc) {
            LinkageError error = new IncompatibleClassChangeError(exc.getMessage());
            if (exc instanceof IllegalAccessException)
                error = new IllegalAccessError(exc.getMessage());
            if (exc instanceof NoSuchMethodException)
                error = new NoSuchMethodError(exc.getMessage());
            if (exc instanceof NoSuchFieldException)
                error = new NoSuchFieldError(exc.getMessage());
            error.initCause(exc.getCause() != null ? exc.getCause() : exc);
            return error;
        }

        /**
         * The cast to T is erased, so exc is thrown as it is, checked or not, and callers need no
         * throws clause. The method never returns. Its RuntimeException return type lets callers
         * write throw pass(t), so the compiler treats that path as ending.
         */
        static <T extends Throwable> RuntimeException pass(
                final Throwable exc) throws T {
            throw (T) exc;
        }
    }
}
