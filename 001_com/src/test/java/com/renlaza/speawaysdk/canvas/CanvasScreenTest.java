/*
 * Tests the canvas screen layer. A Canvas of rectangles and text becomes chat JSON with canvas
 * fonts and custom click ids, a CanvasPreview image, and a CanvasScreen dialog whose buttons and
 * body clicks run per-player actions. CanvasScale keeps each player's scale snapped to fixed steps
 * and uses it to size the dialog body. Screen tests open the dialog through server.run and call
 * flush before inspecting it, and actions append to the ran list so that clicks can be observed.
 */
package com.renlaza.speawaysdk.canvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renlaza.speawaysdk.skin.SkinHost;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody;
import io.papermc.paper.registry.data.dialog.type.MultiActionType;
import io.papermc.paper.registry.data.dialog.type.NoticeType;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.mojang.MojangServer;
import standin.paper.PaperPlayer;
import standin.paper.PaperServer;

class CanvasScreenTest {
    @TempDir
    Path dir;
    private final MojangServer mojang = MojangServer.start();
    private PaperServer server;
    private final List<String> ran = new ArrayList<>();

    @AfterEach
    void stop() {
        if (server != null) server.stop();
        mojang.close();
    }

    /** Two shapes share one action, a third has its own, a fourth none. */
    private Canvas page() {
        Consumer<Player> a = p -> ran.add("a:" + p.getName());
        Consumer<Player> b = p -> ran.add("b:" + p.getName());
        // Actions are numbered by first use, so the two rectangles sharing a get index 0 and the
        // one using b gets index 1; the text has no action.
        return Canvas.create(100, 40)
                .rect(0, 0, 10, 10, 0xFFFF0000, a, "<red>hi")
                .rect(10, 0, 10, 10, 0xFF00FF00, a, null)
                .rect(20, 0, 10, 10, 0xFF0000FF, b, null)
                .text(0, 20, "Hi", Canvas.Text.plain());
    }

    private static Dialog dialog(PaperPlayer p) {
        return assertInstanceOf(Dialog.class, p.openDialog());
    }

    private static int bodyWidth(PaperPlayer p) {
        return assertInstanceOf(PlainMessageDialogBody.class, dialog(p).base().body().getFirst()).width();
    }

    @Test
    void pageGivesCanvasFontsOneClickIdPerActionAndPaddingRows() {
        Canvas canvas = page();
        Set<String> fonts = new TreeSet<>();
        TreeSet<String> clicks = new TreeSet<>();
        // The parts are built at scale 100, and each part's font and click id are gathered into
        // sorted sets.
        for (JsonElement e : canvas.json(100)) {
            JsonObject part = e.getAsJsonObject();
            if (part.has("font")) fonts.add(part.get("font").getAsString());
            if (part.has("click_event")) clicks.add(part.getAsJsonObject("click_event").get("id").getAsString());
        }
        assertTrue(fonts.stream().allMatch(f -> f.startsWith("renlaza:cv/")), fonts.toString());
        assertEquals(2, clicks.size(), clicks.toString());
        // A click id is speawaysdk:cv/, then twelve hex characters, then the action index; sorted,
        // /0 comes first.
        assertTrue(clicks.first().matches("speawaysdk:cv/[0-9a-f]{12}/0"), clicks.toString());
        assertTrue(clicks.last().endsWith("/1"));

        JsonObject built = GsonComponentSerializer.gson().serializeToTree(canvas.build(100)).getAsJsonObject();
        var extra = built.getAsJsonArray("extra");
        // The last extra part is padding: for a 40-pixel canvas it holds (40 + 8) / 9 + 1 = 5 + 1
        // = 6 newlines.
        assertEquals("\n".repeat((40 + 8) / 9 + 1), extra.get(extra.size() - 1).getAsJsonObject().get("text").getAsString());
        assertEquals(135, canvas.bodyWidth(125));
        // A requested height of 300 comes back as 256.
        assertEquals(256, Canvas.create(10, 300).height());
    }

    @Test
    void previewIsThePixelSizeTimesTheZoom() {
        // Headless mode lets AWT draw images with no display.
        System.setProperty("java.awt.headless", "true");
        // At zoom 3 a preview 150 wide is 450 × 180 pixels; the height used is 60 although the
        // canvas is 40 tall.
        BufferedImage image = CanvasPreview.render(page(), 3, 150);
        assertEquals(150 * 3, image.getWidth());
        assertEquals(60 * 3, image.getHeight());
        assertTrue(CanvasPreview.peakAdvance(page()) >= 100);
    }

    @Test
    void screenButtonsAndBodyClicksReachOnlyTheirOwnerOnceThenCloseForgets() throws Exception {
        server = SkinHost.start(dir, mojang);
        PaperPlayer alex = server.join("Alex");
        PaperPlayer bo = server.join("Bo");
        Canvas canvas = page();
        String id = canvas.id();
        server.run(() -> CanvasScreen.of("<b>Title", canvas)
                .button("Go", 80, "<gray>tip", (p, view) -> ran.add("go:" + p.getName()))
                .open(alex));
        server.flush();
        MultiActionType type = assertInstanceOf(MultiActionType.class, dialog(alex).type());
        assertEquals("Close", standin.paper.Shown.plain(type.exitAction().label()));
        // The body is sized with the player's scale, here the default 100.
        assertEquals(canvas.bodyWidth(100), bodyWidth(alex));

        // Pressing Go twice runs it once, and Alex's click on /1 runs b. Bo's click on Alex's /0
        // and Alex's click on an unknown canvas id run nothing, which leaves go:Alex then b:Alex.
        alex.pressButton("Go", Map.of());
        alex.pressButton("Go", Map.of());
        alex.customClick(Key.key("speawaysdk", "cv/" + id + "/1"), Map.of(), null);
        bo.customClick(Key.key("speawaysdk", "cv/" + id + "/0"), Map.of(), null);
        alex.customClick(Key.key("speawaysdk", "cv/000000000000/0"), Map.of(), null);
        server.flush();
        assertEquals(List.of("go:Alex", "b:Alex"), ran);

        // After exit no dialog is open, and a later click on the same id adds nothing.
        alex.pressExit(Map.of());
        server.flush();
        assertNull(alex.openDialog());
        alex.customClick(Key.key("speawaysdk", "cv/" + id + "/0"), Map.of(), null);
        server.flush();
        assertEquals(2, ran.size());
    }

    @Test
    void scaleIsStoredSnappedAndSizesTheScreenBody() throws Exception {
        // snap rounds to steps of 25, so 112 goes down to 100 and 113 goes up to 125; next(150)
        // gives 75.
        assertEquals(100, CanvasScale.snap(112));
        assertEquals(125, CanvasScale.snap(113));
        assertEquals(75, CanvasScale.next(150));
        server = SkinHost.start(dir, mojang);
        PaperPlayer alex = server.join("Alex");
        // A player with no stored scale gets 100, and setting 140 stores the snapped value 150.
        assertEquals(100, CanvasScale.get(alex));
        CanvasScale.set(alex, 140);
        assertEquals(150, CanvasScale.get(alex));
        Canvas canvas = page();
        server.run(() -> CanvasScreen.of("T", canvas).open(alex));
        server.flush();
        // With no buttons the dialog is a notice rather than a multi-action dialog.
        assertInstanceOf(NoticeType.class, dialog(alex).type());
        assertEquals(canvas.bodyWidth(150), bodyWidth(alex));
    }
}
