/*
 * Exercises the dialog factory on a PaperServer started fresh for each test. Each test builds a
 * form, confirm, list, notice or multi-action dialog and shows it to a joined player from the
 * server thread. It then reads back the Paper Dialog that player holds and presses its buttons.
 * Handlers append to the shared ran list, so assertions check both which handlers fired and in
 * what order. start binds the factory to the DialogUser plugin before any test runs, and stop
 * tears the server down afterwards so no player or plugin carries over.
 */
package com.renlaza.speawaysdk.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlaza.speawaysdk.dialog.impl.PaperListDialog;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody;
import io.papermc.paper.registry.data.dialog.input.NumberRangeDialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.NoticeType;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.paper.PaperConfigurationConnection;
import standin.paper.PaperPlayer;
import standin.paper.PaperServer;
import standin.paper.Shown;
import standin.paper.dialog.DialogClicks;

class DialogsTest {
    /**
     * Empty plugin body: consumer loads it under whatever name it is given, so several distinct
     * plugins can share this one class.
     */
    public static final class Consumer extends JavaPlugin { }

    @TempDir
    Path dir;
    PaperServer server;
    JavaPlugin plugin;
    DialogFactory dialogs;
    PaperPlayer alex;
    PaperPlayer bo;
    /**
     * Collects handler output in firing order; the copy-on-write list keeps appends made on the
     * server thread visible to the asserting thread.
     */
    final List<Object> ran = new CopyOnWriteArrayList<>();

    JavaPlugin consumer(String name) {
        // Version "1" is arbitrary; loading leaves the plugin disabled, so enable follows, and the
        // re-enable test later toggles this same state with disable and enable.
        JavaPlugin p = server.loadPlugin(new PluginDescriptionFile(name, "1", Consumer.class.getName()), Consumer.class.getClassLoader());
        server.enable(p);
        return p;
    }

    @BeforeEach
    void start() {
        server = PaperServer.start(dir);
        plugin = consumer("DialogUser");
        // The factory is bound to plugin, the same instance the last test disables and enables
        // again to check that routes survive.
        dialogs = DialogFactory.create(Logger.getLogger("DialogUser"), plugin);
        alex = server.join("Alex");
        bo = server.join("Bo");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    static Dialog open(PaperPlayer p) {
        // assertInstanceOf fails when no dialog is open (null) and otherwise returns the value
        // already cast to Dialog.
        return assertInstanceOf(Dialog.class, p.openDialog());
    }

    static List<String> labels(Dialog d) {
        // Labels are rendered to plain text in the order DialogClicks lists the buttons, for
        // example [No, Yes] for a confirm dialog.
        return DialogClicks.buttons(d).stream().map(b -> Shown.plain(b.label())).toList();
    }

    static String bodyText(Dialog d) {
        // Casts every body element to PlainMessageDialogBody, so it only fits dialogs whose body
        // parts are all plain messages; callers only search the joined string with contains.
        return d.base().body().stream().map(b -> Shown.plain(((PlainMessageDialogBody) b).contents())).toList().toString();
    }

    @Test
    void formSubmitsTypedValuesOnTheMainThreadForTheViewerOnly() {
        FormDialog form = dialogs.createForm("<b>Form")
                .textInput("name", "Name", "Steve")
                .booleanInput("ok", "OK", false)
                .sliderInput("vol", "Volume", 0.5, 0, 1)
                .selectInput("mode", "Mode", List.of("a", "b", "c"))
                .multilineTextInput("bio", "Bio", "", 100, 50, 4)
                .onSubmit((p, v) -> ran.add(p.getName() + Bukkit.isPrimaryThread() + v));
        // show is wrapped in server.run so it happens on the server thread.
        server.run(() -> form.show(alex));
        Dialog d = open(alex);
        // Inputs keep the order they were added (name, ok, vol, mode, bio), so index 2 is the
        // slider and index 4 the multiline text.
        NumberRangeDialogInput vol = (NumberRangeDialogInput) d.base().inputs().get(2);
        // The slider was given doubles 0.5, 0, 1 and is read back as floats start 0f, end 1f,
        // initial 0.5f.
        assertEquals(List.of(0f, 1f, 0.5f), List.of(vol.start(), vol.end(), vol.initial()));
        TextDialogInput.MultilineOptions bio = ((TextDialogInput) d.base().inputs().get(4)).multiline();
        // From multilineTextInput("bio", "Bio", "", 100, 50, 4) the test expects height 50 and
        // maxLines 4.
        assertEquals(List.of(4, 50), List.of(bio.maxLines(), bio.height()));
        // No body text was set on the form, yet the body carries a "Choices: click next" hint; for
        // the tr-TR player below, the same spot holds Turkish text.
        assertTrue(bodyText(d).contains("Choices: click next"), bodyText(d));

        // Bo is shown the dialog targeted at Alex: Bo's submit must not reach the handler, while
        // Alex's does.
        server.run(() -> bo.showDialog(form.asTarget(alex)));
        bo.pressButton("Submit", Map.of());
        // Alex's payload has no bio key, yet the result shows bio= with its empty default, so the
        // handler gets every declared key.
        alex.pressButton("Submit", Map.of("name", "Al", "ok", true, "vol", 0.25f, "mode", "c"));
        // One tick lets the handler run; the recorded string is name + isPrimaryThread + values,
        // giving Alex, true, then the map.
        server.tick(1);
        assertEquals(List.of("Alextrue{name=Al, ok=true, vol=0.25, mode=c, bio=}"), ran);
        // A submit closes the dialog for the viewer.
        assertNull(alex.openDialog());

        PaperPlayer ayse = server.join("Ayse", UUID.randomUUID(), Locale.forLanguageTag("tr-TR"), null, null);
        server.run(() -> form.show(ayse));
        assertTrue(bodyText(open(ayse)).contains("Seçenek"), bodyText(open(ayse)));
    }

    @Test
    void confirmationActionsPutYesOnSubmitAndNoOnCancel() {
        FormDialog form = dialogs.createForm("F").textInput("t", "T", "x")
                .confirmationActions("Yes!", "No!")
                .onSubmit((p, v) -> ran.add("submit " + v))
                .onCancel(p -> ran.add("cancel " + p.getName()));
        server.run(() -> form.show(alex));
        // The cancel label comes first: No!, then Yes!.
        assertEquals(List.of("No!", "Yes!"), labels(open(alex)));
        alex.pressButton("Yes!", Map.of());
        // Pressing Yes! closed the form, so it is shown again before No! is pressed to reach
        // onCancel.
        server.run(() -> form.show(alex));
        alex.pressButton("No!", Map.of());
        server.tick(1);
        // The submit carries the text default x because the click sent no values.
        assertEquals(List.of("submit {t=x}", "cancel Alex"), ran);
    }

    @Test
    void confirmRunsTheHandlerOfThePressedButtonForTheViewer() {
        ConfirmDialog confirm = dialogs.createConfirm("Sure", "Really?")
                .onConfirm(p -> ran.add("yes " + p.getName()))
                .onDeny(p -> ran.add("no " + p.getName()));
        server.run(() -> confirm.show(alex));
        Dialog d = open(alex);
        assertEquals(List.of("No", "Yes"), labels(d));
        // Default confirm labels are No and Yes, and each button is 100 wide.
        assertEquals(List.of(100, 100), DialogClicks.buttons(d).stream().map(ActionButton::width).toList());
        assertTrue(bodyText(d).contains("Really?"));
        // Bo's press on Alex's targeted dialog runs nothing; the assertion needs no tick, unlike
        // the form.
        server.run(() -> bo.showDialog(confirm.asTarget(alex)));
        bo.pressButton("Yes", Map.of());
        alex.pressButton("Yes", Map.of());
        assertEquals(List.of("yes Alex"), ran);
    }

    @Test
    void listShowsLabelsDirectlyOrAsSubDialogsAndRunsTheEntry() {
        // Built directly from PaperListDialog rather than through the factory.
        ListDialog list = new PaperListDialog("L")
                .entry("k1", "First", "tip", p -> ran.add("first"))
                .entry("k2", "Second", p -> ran.add("second"))
                .onExit(p -> ran.add("exit"));
        server.run(() -> list.show(alex));
        Dialog d = open(alex);
        assertEquals(List.of("First", "Second"), labels(d));
        assertEquals("tip", Shown.plain(DialogClicks.buttons(d).getFirst().tooltip()));
        // Only the entry created with a tooltip argument has one; the other has null.
        assertNull(DialogClicks.buttons(d).get(1).tooltip());
        alex.pressButton("Second", Map.of());
        server.run(() -> list.show(alex));
        // Back is not among the labels read above, yet pressing it runs onExit.
        alex.pressButton("Back", Map.of());

        // With drillDown(true), an entry opens a sub-dialog whose body shows its tooltip, and that
        // sub-dialog's Select button runs the entry.
        server.run(() -> list.drillDown(true).show(alex));
        assertEquals(List.of("First", "Second"), labels(open(alex)));
        alex.pressButton("First", Map.of());
        assertTrue(bodyText(open(alex)).contains("tip"));
        alex.pressButton("Select", Map.of());
        assertEquals(List.of("second", "exit", "first"), ran);
    }

    @Test
    void noticeClosesAndMultiActionRunsTheChosenAction() {
        server.run(() -> dialogs.createNotice("N", "Hello there").show(alex));
        Dialog notice = open(alex);
        assertInstanceOf(NoticeType.class, notice.type());
        assertTrue(bodyText(notice).contains("Hello there"));
        // Presses by index; the notice's only button closes it, leaving no dialog open.
        alex.pressButton(0, Map.of());
        assertNull(alex.openDialog());

        server.run(() -> dialogs.createMultiAction("M").body("Pick")
                .addAction("One", p -> ran.add("one"))
                .addAction("Two", p -> ran.add("two " + p.getName())).show(alex));
        assertEquals(List.of("One", "Two"), labels(open(alex)));
        alex.pressButton("Two", Map.of());
        assertEquals(List.of("two Alex"), ran);
    }

    @Test
    void configurationFormAnswersItsOwnProfileOnceAndRefusesASubmitAction() {
        UUID id = UUID.randomUUID();
        // Two configuration-phase connections, and only conn is shown the form.
        PaperConfigurationConnection conn = server.configurationConnection("Cleo", id);
        PaperConfigurationConnection other = server.configurationConnection("Dan", UUID.randomUUID());
        FormDialog form = dialogs.createForm("Welcome").textInput("nick", "Nick", "")
                .onSubmit((p, v) -> ran.add(p + " " + v)).onCancel(p -> ran.add("cancel " + p));
        form.showDuringConfiguration(conn);
        Dialog d = assertInstanceOf(Dialog.class, conn.shown().openDialog());
        // Dan is handed Cleo's dialog, but his submit must not run the handler.
        other.getAudience().showDialog(d);
        other.pressButton("Submit", Map.of("nick", "x"));
        conn.pressButton("Submit", Map.of("nick", "Cleo!"));
        // Showing the same dialog again and submitting adds nothing: the form answers its own
        // profile once.
        conn.getAudience().showDialog(d);
        conn.pressButton("Submit", Map.of("nick", "again"));
        // During configuration the handler's player argument is null, so the single entry reads
        // "null {nick=Cleo!}".
        assertEquals(List.of("null {nick=Cleo!}"), ran);

        // A custom submit action makes showDuringConfiguration throw IllegalStateException.
        form.submitAction(new DialogButtonAction.None());
        assertThrows(IllegalStateException.class, () -> form.showDuringConfiguration(conn));
    }

    @Test
    void configurationClicksServeEachPluginsRoutesOnceAndComeBackAfterReenable() {
        JavaPlugin second = consumer("DialogOther");
        UUID id = UUID.randomUUID();
        PaperConfigurationConnection conn = server.configurationConnection("Cleo", id);
        // The DialogOther plugin shows form B on the connection first; A from DialogUser is shown
        // after it, and the one Submit runs only A's handler.
        DialogFactory.create(Logger.getLogger("DialogOther"), second).createForm("B")
                .afterAction(DialogBase.DialogAfterAction.NONE).onSubmit((p, v) -> ran.add("B")).showDuringConfiguration(conn);
        FormDialog a = dialogs.createForm("A").afterAction(DialogBase.DialogAfterAction.NONE).onSubmit((p, v) -> ran.add("A"));
        a.showDuringConfiguration(conn);
        conn.pressButton("Submit", Map.of());
        assertEquals(List.of("A"), ran);

        // After DialogUser is disabled and enabled, showing A again and submitting still runs its
        // handler, recording A a second time.
        server.disable(plugin);
        server.enable(plugin);
        a.showDuringConfiguration(conn);
        conn.pressButton("Submit", Map.of());
        assertEquals(List.of("A", "A"), ran);
    }
}
