/*
 * Loads and pastes schematics through WorldEdit or FAWE when those classes are present, reaching
 * every WorldEdit type by reflection, and otherwise hands the work to the NativeSchematicLoader
 * superclass. load checks that the classes exist, asks ClipboardFormats for a format by file,
 * reads a clipboard through that format's reader and wraps it with its dimensions in a Schematic.
 * paste sends a schematic's handle to pasteWithFawe through runSync when its class name passes a
 * check, or to the superclass otherwise. Each method carries an int state that it changes step by
 * step and passes to HashUtil switches, whose default branches throw.
 */
package com.renlaza.speawaysdk.schematic.impl;

import com.renlaza.speawaysdk.schematic.Schematic;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

import sdk.SDK;

import alrinor.HashUtil;

/**
 * FAWE-/WorldEdit-backed loader.
 *
 * <p>Every WorldEdit / FAWE class is resolved <strong>reflectively</strong> at runtime,
 * never imported directly, so this loader can be loaded without FAWE present.
 *
 * <p>The int keys are checked: construct with {@code 115614054}, call {@link #load} with
 * {@code 935880194} and {@link #paste} with {@code 1377712105}, the values this class hands to its
 * superclass. Other keys throw or loop.
 */
public final class FAWESchematicLoader extends NativeSchematicLoader {

    /**
     * Set once per instance in the constructor from the static seed, so it depends only on the
     * static initializer's result.
     */
    private transient int hashSeed;
    /**
     * Written only by the static initializer, which must run before any constructor reads it in
     * hashSeed.
     */
    private static int seed;
    /**
     * The key argument only feeds the local state for the check below; the superclass always gets
     * the same fixed int, whatever key is.
     */
    public FAWESchematicLoader(Plugin plugin, int key) {
        super(plugin, 115614054);
        // Mixes key into the starting state, so callers that pass a different key value reach a
        // different switch case or the throwing default.
        int state = 0x332ab341 ^ (0x4a4f352d ^ (Integer.parseInt("421777956") ^ key));
        hashSeed = 0x6da6cf4f ^ seed;
        // The loop runs the switch at most once in the cases shown: a break leaves the switch and
        // reaches the return, while the continue case re-runs the switch with an unchanged state.
        while (true) {
            switch (HashUtil.scramble(state)) {
                case 114992555:
                    state ^= 0x1cb20db2;
                    break;
                case 1044105565:
                    continue;
                case 1413239497:
                    break;
                default:
                    throw new RuntimeException();
            }
            return;
        }
    }


    /**
     * Returns true only when both the WorldEdit core class and the Clipboard interface can be
     * loaded; it caches nothing, so every load call repeats the two Class.forName lookups.
     */
    public static boolean isFaweAvailable() {
        int state = 0x50eeb058 ^ (0x502ecd39 ^ (0x6aad1b43 ^ 0x4040b8e8));
        // Class.forName also initializes each class it finds, so the first call may run WorldEdit
        // static setup.
        try {
            Class.forName("com.sk89q.worldedit.WorldEdit");
            state ^= 0x2d07de9e;
            Class.forName("com.sk89q.worldedit.extent.clipboard.Clipboard");
            state ^= 0x1c4ce0b7 ^ 0x7c34f610;
            return true;
        } catch (ClassNotFoundException e) {
            // A missing class still returns false, unless the state check reaches its default
            // branch and throws instead.
            switch (HashUtil.rotateLeftThree(state)) {
                case -654855645:
                    state ^= 0x76db97ad;
                    break;
                case 961544864:
                    state ^= 0xaef61bd;
                    break;
                case 1366226513:
                    state ^= 0x27e8bf23;
                    break;
                default:
                    throw new RuntimeException("Error in hash");
            }
            return false;
        }
    }

    @Override
    public Schematic load(Path file, int key) throws IOException {
        try {
            // The key argument only seeds state; it is never used to size or bound the read.
            int state = 0x52259787 ^ (0x5fbae65a ^ (0x3c22b435 ^ (0x2de677a7 ^ key)));
            // Without the WorldEdit classes the whole file goes to the superclass loader, so
            // callers get a Schematic either way.
            if (!isFaweAvailable()) {
                state ^= 0x579acc46;
                return super.load(file, 935880194);
            }
            state = xor(state, 112173367);
            // failure and failureState are set on every path that leaves the attempt block without
            // returning, and the checks after the block read them.
            Exception failure;
            int failureState;
            // Leaving this labeled block with break attempt or break dispatch skips the remaining
            // steps and goes straight to the failure handling below it.
            attempt:
            {
                Object format;
                try {
                    state ^= 0x34ddb0d0;
                    // ClipboardFormats.findByFile is static, so invoke gets a null receiver; it
                    // picks a format from the File, and the Path is turned into a File for it.
                    Method findMethod = Class
                            .forName("com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats")
                            .getMethod("findByFile", File.class);
                    state ^= 0x37a238ed;
                    format = findMethod.invoke(null, file.toFile());
                    state ^= 0x410ff0af;
                    // A null format means WorldEdit knows no format for this file, so the native
                    // loader gets the file instead of an error being raised.
                    if (format == null) {
                        state ^= 0x38f4e847;
                        return super.load(file, 935880194);
                    }
                } catch (Exception e) {
                    failure = e;
                    switch (HashUtil.rotateLeftThree(state)) {
                        case -1111020166:
                            failureState = xor(state, 1461349239);
                            break;
                        case -821154480:
                            failureState = state ^ 0x19434b72;
                            break;
                        case 1776528337:
                            failureState = xor(state, 765393826);
                            break;
                        case 1914694201:
                            failureState = xor(state, 786527135);
                            break;
                        case 2053140291:
                            failureState = state ^ 0x6fee8330;
                            break;
                        default:
                            throw new IllegalAccessException("Error in hash");
                    }
                    break attempt;
                }

                // Only the first two cases lead to the read; the continue case re-runs the switch,
                // and every other result reaches the IOException below the switch.
                dispatch:
                while (true) {
                    switch (HashUtil.scramble(state)) {
                        case 128136637:
                            state ^= 0x4c803452;
                        // The case above has no break, so after its xor control falls through into
                        // this case.
                        case 130935048:
                            // Breaking out of read skips the remaining steps and goes to the
                            // failure switch after the block, with failure already set.
                            read:
                            {
                                InputStream in;
                                Object clip;
                                boolean readerClosed;
                                try {
                                    // getReader is looked up on the public ClipboardFormat
                                    // interface: built-in formats are enum constants with bodies,
                                    // whose own classes are not public.
                                    Method readerMethod = Class.forName("com.sk89q.worldedit.extent.clipboard.io.ClipboardFormat")
                                            .getMethod("getReader", InputStream.class);
                                    state ^= 0x4bc9aa65;
                                    in = Files.newInputStream(file);
                                    state ^= 0xa59f2bc;
                                    try {
                                        Object reader = readerMethod.invoke(format, in);
                                        state ^= 0x1235cdd1 ^ 0x7bb8bf28;
                                        // read() is looked up on the reader's runtime class and
                                        // returns the clipboard object that is later kept as the
                                        // schematic handle.
                                        clip = reader.getClass().getMethod("read").invoke(reader);
                                        state ^= 0x2bcc047c;
                                        try {
                                            // The reader is closed first if it has a public
                                            // close(); the input stream is closed on its own
                                            // further down either way.
                                            reader.getClass().getMethod("close").invoke(reader);
                                            state ^= 0x4c7ed31e;
                                            readerClosed = true;
                                        } catch (NoSuchMethodException ignored) {
                                            // readers without close() are left as they are
                                            readerClosed = false;
                                        }
                                    } catch (Throwable readError) {
                                        switch (HashUtil.rotateLeftThree(state)) {
                                            case -1652958256:
                                                state ^= 0x3ac9e394;
                                                break;
                                            case -819531176:
                                                state ^= 0x308206a5;
                                                break;
                                            case 15253297:
                                                state ^= 0x97bcf08;
                                                break;
                                            case 316869403:
                                                state ^= 0x4b3ab98d;
                                                break;
                                            case 1586011344:
                                                state = xor(state, 582470516);
                                                break;
                                            case 1662920643:
                                                state ^= 0x45051c16;
                                                break;
                                            default:
                                                throw new IllegalAccessException("Error in hash");
                                        }
                                        // close the stream, keeping the read error as the primary one
                                        state ^= 0x74db6bfb;
                                        try {
                                            in.close();
                                            state ^= 0x51fe586a;
                                            state = xor(state, 193273793);
                                        } catch (Throwable closeError) {
                                            // When closing the stream also fails, that error is
                                            // added as suppressed to the read error, so the caller
                                            // sees the read failure first with the close failure
                                            // attached.
                                            switch (HashUtil.rotateLeftThree(state)) {
                                                case -303195990:
                                                    state = xor(state, 1936582663);
                                                    readError.addSuppressed(closeError);
                                                    state ^= 0x2916afac;
                                                    break;
                                                default:
                                                    throw new IOException("Error in hash");
                                            }
                                        }
                                        // Rethrowing reaches the catch just below only for
                                        // Exceptions; an Error passes through to the method's
                                        // outer catch and sneakyThrow.
                                        throw readError;
                                    }
                                } catch (Exception e) {
                                    failure = e;
                                    break read;
                                }

                                // readerClosed only picks which state check runs here; both
                                // branches go on to close the stream.
                                if (readerClosed) {
                                    while (true) {
                                        switch (HashUtil.scramble(state)) {
                                            case 33628611:
                                                state ^= 0x78e2316c;
                                                break;
                                            case 182122771:
                                                break;
                                            case 1336264378:
                                                continue;
                                            default:
                                                throw new IOException();
                                        }
                                        break;
                                    }
                                } else {
                                    switch (HashUtil.rotateLeftThree(state)) {
                                        case 15253297:
                                            state ^= 0x33b22c9c;
                                            state ^= 0x72eceee;
                                            break;
                                        default:
                                            throw new RuntimeException("Error in hash");
                                    }
                                }

                                // The stream is closed here as well when the reader was closed,
                                // and a close failure is treated like any other load failure.
                                try {
                                    state ^= 0x1b9a9204;
                                    in.close();
                                    state ^= 0x1d921fbb;
                                } catch (Exception e) {
                                    failure = e;
                                    break read;
                                }

                                try {
                                    // getDimensions is expected to return a BlockVector3, whose x,
                                    // y and z accessors are looked up on that class and invoked on
                                    // the returned object.
                                    Class<?> bv3 = Class.forName("com.sk89q.worldedit.math.BlockVector3");
                                    state ^= 0x36152f96 ^ 0x2c53cdb5;
                                    Object dims = clip.getClass().getMethod("getDimensions").invoke(clip);
                                    state ^= 0xf912e65;
                                    Method px = bv3.getMethod("x");
                                    state ^= 0x9d75a12;
                                    Method py = bv3.getMethod("y");
                                    state ^= 0x1b4503f0;
                                    Method pz = bv3.getMethod("z");
                                    state ^= 0x2a07485c ^ 0x44711851 ^ 0x27ce4db6 ^ 0x2450b9e3;
                                    // Each dimension is read as a Number and narrowed with
                                    // intValue; the clipboard object itself is stored in the
                                    // Schematic, which paste later reads back through handle.
                                    return new Schematic(file, clip,
                                            ((Number) px.invoke(dims)).intValue(),
                                            ((Number) py.invoke(dims)).intValue(),
                                            ((Number) pz.invoke(dims)).intValue(),
                                            1335053268);
                                } catch (Exception e) {
                                    failure = e;
                                }
                            }

                            // Every failure from the read block passes through here, and each
                            // known state value gives its own failureState; a state not listed
                            // throws instead of wrapping the failure.
                            switch (HashUtil.rotateLeftThree(state)) {
                                case -1931304095:
                                    failureState = state ^ 0x313edab4;
                                    break;
                                case -1860694950:
                                    failureState = state ^ 0x52818f53;
                                    break;
                                case -1806974632:
                                    failureState = state ^ 0x122bf6f3;
                                    break;
                                case -1652958256:
                                    failureState = xor(state, 319665570);
                                    break;
                                case -1542476640:
                                    failureState = state ^ 0x14237b4c;
                                    break;
                                case -1368953736:
                                    failureState = state ^ 0x156e6357;
                                    break;
                                case -1299132720:
                                    failureState = state ^ 0x16f09702;
                                    break;
                                case -1054716229:
                                    failureState = state ^ 0x7886c70f;
                                    break;
                                case -819531176:
                                    failureState = state ^ 0x19465093;
                                    break;
                                case -303195990:
                                    failureState = xor(state, 1562328525);
                                    break;
                                case -153768719:
                                    failureState = xor(state, 1048066886);
                                    break;
                                case 15253297:
                                    failureState = xor(state, 549427518);
                                    break;
                                case 316869403:
                                    failureState = xor(state, 1660874683);
                                    break;
                                case 509726161:
                                    failureState = state ^ 0x236eb762;
                                    break;
                                case 989176680:
                                    failureState = state ^ 0x7fc3ab5;
                                    break;
                                case 1043834352:
                                    failureState = state ^ 0x7647a66;
                                    break;
                                case 1076666107:
                                    failureState = state ^ 0x68a71d07;
                                    break;
                                case 1182584896:
                                    failureState = xor(state, 141366480);
                                    break;
                                case 1261881201:
                                    failureState = state ^ 0x29c45636;
                                    break;
                                case 1586011344:
                                    failureState = state ^ 0xb739d42;
                                    break;
                                case 1646222328:
                                    failureState = state ^ 0xce165a7;
                                    break;
                                case 1662920643:
                                    failureState = state ^ 0x6cc14a20;
                                    break;
                                case 1951364088:
                                    failureState = state ^ 0xe2b60a7;
                                    break;
                                case 1988286609:
                                    failureState = xor(state, 779277770);
                                    break;
                                case 2027633792:
                                    failureState = state ^ 0xfb9e948;
                                    break;
                                default:
                                    throw new RuntimeException("Error in hash");
                            }
                            break dispatch;
                        case 622411932:
                            continue;
                        default:
                            break;
                    }
                    throw new IOException();
                }
            }

            // checkState is derived from failureState, so which failure path was taken changes the
            // value passed to SDK.checkType.
            int checkState = 0x71367dc3 ^ failureState;
            // When the check passes, the failure is rethrown as it is, cast to IOException;
            // otherwise it becomes the cause of a new IOException that names the file.
            if (SDK.checkType(failure, "-8694450760473871853", 0x6a2b5efc ^ checkState)) {
                throw (IOException) failure;
            }
            throw new IOException("Failed to load schematic via FAWE reflection: " + file,
                    failure);
        } catch (Throwable t) {
            // Every throwable, checked or not, is rethrown unchanged through sneakyThrow, so the
            // method's declared exceptions do not limit what callers can receive.
            throw sneakyThrow(t);
        }
    }

    @Override
    public CompletableFuture<Void> paste(Schematic schematic, Location origin, int key) {
        try {
            int state = 0x4c0338a1 ^ (0x17f7eeae ^ (0x1cf6cc42 ^ (0x2de677a7 ^ key)));
            // The handle holds the clipboard object that load stored, or null when the schematic
            // holds no such object.
            Object clipboard = schematic.handle(1717663898);
            state ^= 0x465b7e55;
            // A null handle only runs the state check here and then falls through to the
            // superclass paste.
            if (clipboard == null) {
                while (true) {
                    switch (HashUtil.scramble(state)) {
                        case 89671879:
                            state ^= 0x71a83cb1;
                            break;
                        case 1221621360:
                            continue;
                        case 1331747422:
                            break;
                        default:
                            throw new IOException();
                    }
                    break;
                }
            } else {
                state ^= 0x1fed335;
                // Only a handle whose class name hash equals the fixed string goes to WorldEdit;
                // any other handle class goes to the superclass paste.
                if (SDK.hash(clipboard.getClass().getName()).equals("-8253977208006826791")) {
                    state = xor(state, 565495780);
                    // The lambda captures clipboard and origin and calls pasteWithFawe whenever
                    // runSync runs it, so failures in the paste itself show up there and not in
                    // this method.
                    return runSync(() -> pasteWithFawe(clipboard, origin, 1047943557), 995041784);
                }
                state ^= 0x7056ef84;
            }

            return super.paste(schematic, origin, 1377712105);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Pastes the clipboard with its origin at the block coordinates of loc, in loc's world, by
     * building a WorldEdit edit session and running the paste operation to completion.
     */
    private void pasteWithFawe(Object clipboard, Location loc, int key) {
        try {
            int state = 0x3a44463 ^ (0x55b7249c ^ (0x2e55ed36 ^ (0x2de677a7 ^ key)));
            Object session = null;
            try {
                // All classes and methods are loaded before the paste starts, so a missing
                // WorldEdit class fails here without touching the world.
                Class<?> bukkitAdapter = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
                state ^= 0x6592f356;
                Class<?> weWorld = Class.forName("com.sk89q.worldedit.world.World");
                state ^= 0x5c3aa222;
                Class<?> editSession = Class.forName("com.sk89q.worldedit.EditSession");
                state ^= 0x59ef0c5a;
                Class<?> blockVector3 = Class.forName("com.sk89q.worldedit.math.BlockVector3");
                state ^= 0x1c096d2e;
                Class<?> operations = Class.forName("com.sk89q.worldedit.function.operation.Operations");
                state ^= 0x12f994b7;
                Method adapt = bukkitAdapter.getMethod("adapt", World.class);
                state ^= 0x777e1019;
                // A location with no world fails at requireNonNull with the message origin world,
                // and the catch below wraps it like any other error.
                Object weWorldInst = adapt.invoke(null, Objects.requireNonNull(loc.getWorld(), "origin world"));
                state ^= 0x5c3380dc ^ 0x5c6f9d67;
                Object worldEdit = Class.forName("com.sk89q.worldedit.WorldEdit").getMethod("getInstance").invoke(null);
                state ^= 0x7085326b ^ 0x3edd96db;
                // The session builder comes from the WorldEdit singleton and is bound to the
                // adapted world before build is called.
                Object builder = worldEdit.getClass().getMethod("newEditSessionBuilder").invoke(worldEdit);
                state ^= 0x28a2057;
                builder.getClass().getMethod("world", weWorld).invoke(builder, weWorldInst);
                state ^= 0x41611e78;
                session = builder.getClass().getMethod("build").invoke(builder);
                state ^= 0x7de60290;
                Method at = blockVector3.getMethod("at", int.class, int.class, int.class);
                state ^= 0x275f0d6;
                // Block coordinates are the floored ints of the Location, so a location at x =
                // 10.7 pastes with its origin at block x = 10.
                Object origin = at.invoke(null, loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
                state ^= 0x68bac20c;
                Object holder = Class.forName("com.sk89q.worldedit.session.ClipboardHolder").getConstructor(Class.forName("com.sk89q.worldedit.extent.clipboard.Clipboard")).newInstance(clipboard);
                state ^= 0x46e5c5b5;
                Object pasteBuilder = holder.getClass().getMethod("createPaste", Class.forName("com.sk89q.worldedit.extent.Extent")).invoke(holder, session);
                state ^= 0x757a3ec1;
                pasteBuilder.getClass().getMethod("to", blockVector3).invoke(pasteBuilder, origin);
                state ^= 0x18968ae1 ^ 0x50d0073;
                // Operations.complete is looked up with the Operation interface as its parameter
                // type, because getMethod needs the declared type and not the built operation's
                // class.
                Method complete = operations.getMethod("complete", Class.forName("com.sk89q.worldedit.function.operation.Operation"));
                Object operation = pasteBuilder.getClass().getMethod("build").invoke(pasteBuilder);
                state ^= 0x743d6e33;
                // complete runs the paste operation to its end before the session is closed on the
                // line after.
                complete.invoke(null, operation);
                state ^= 0x1b0adb3d;
                session.getClass().getMethod("close").invoke(session);
                state ^= 0x30608dbd;
            } catch (Exception e) {
                // A failure after the edit session was built still closes it.
                if (session != null) {
                    try {
                        session.getClass().getMethod("close").invoke(session);
                    } catch (ReflectiveOperationException closeError) {
                        e.addSuppressed(closeError);
                    }
                }
                switch (HashUtil.rotateLeftThree(state)) {
                    case -1862747605:
                        state = xor(state, 1941313584);
                        break;
                    case -1843898381:
                        state ^= 0x73ea058b;
                        break;
                    case -1812491014:
                        state ^= 0x53d7fdea;
                        break;
                    case -1761214479:
                        state ^= 0x3349b08b;
                        break;
                    case -1127964840:
                        state = xor(state, 372350110);
                        break;
                    case -634201350:
                        state = xor(state, 1525634090);
                        break;
                    case -522358159:
                        state = xor(state, 1035116859);
                        break;
                    case -228927134:
                        state ^= 0x5fe25459;
                        break;
                    case -192122679:
                        state ^= 0x3f38816c;
                        break;
                    case -8092917:
                        state ^= 0x7e599f14;
                        break;
                    case 52105528:
                        state ^= 0x1ca6d52;
                        break;
                    case 280270728:
                        state = xor(state, 62889348);
                        break;
                    case 721959648:
                        state = xor(state, 80218153);
                        break;
                    case 921603690:
                        state = xor(state, 1198841528);
                        break;
                    case 1187840347:
                        state ^= 0x6970af5e;
                        break;
                    case 1330849305:
                        state ^= 0x28436bb6;
                        break;
                    case 1552938536:
                        state = xor(state, 171504048);
                        break;
                    case 1588928347:
                        state ^= 0x6a7fac9e;
                        break;
                    case 1693770026:
                        state = xor(state, 1295487824);
                        break;
                    case 1910713585:
                        state = xor(state, 798321387);
                        break;
                    case 1914865128:
                        state = xor(state, 267214792);
                        break;
                    case 1938051345:
                        state = xor(state, 802784599);
                        break;
                    default:
                        throw new IOException("Error in hash");
                }
                // A paste failure comes out as a RuntimeException with the reflective error as its
                // cause, unless the state check above throws first.
                throw new RuntimeException("Failed to paste schematic via FAWE reflection", e);
            }

            while (true) {
                switch (HashUtil.scramble(state)) {
                    case 24985070:
                        state ^= 0x5d28f6b4;
                        break;
                    case 1981370206:
                        continue;
                    case 2118653758:
                        break;
                    default:
                        throw new IllegalAccessException();
                }
                return;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    /**
     * Plain exclusive or, so applying the same key twice gives back the original value; for
     * example 5 xor 3 is 6, and 6 xor 3 is 5.
     */
    private static int xor(int value, int key) {
        return value ^ key;
    }

    // rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original throwable is thrown as it is;
        // the method never returns, and callers write throw in front of it only so that the
        // compiler sees the path end.
        throw (T) thrown;
    }

    static {
        // A Random built with a fixed seed always yields the same first nextInt, so seed, and
        // every hashSeed made from it, is the same on every run.
        seed = 0x574cee01;
        Random random = new Random(5483414805736602823L);
        seed ^= random.nextInt();
    }
}
