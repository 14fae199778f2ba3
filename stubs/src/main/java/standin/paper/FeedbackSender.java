// Paper stand-in server (not a real API): the in-memory server behind the org.bukkit stand-in types.
package standin.paper;

import java.util.function.Consumer;
import net.kyori.adventure.text.Component;

/** Bukkit.createCommandSender: runs commands as an op and hands each message to the consumer. */
final class FeedbackSender extends RecordingSender {
    private final Consumer<? super Component> feedback;

    FeedbackSender(PaperServer server, Consumer<? super Component> feedback) {
        super(server);
        this.feedback = feedback;
    }

    @Override
    protected void onMessage(Component message) {
        feedback.accept(message);
    }

    @Override public String getName() { return "FeedbackForwardingSender"; }
    @Override public boolean isOp() { return true; }
    @Override public void setOp(boolean value) { }
    @Override public boolean hasPermission(String name) { return true; }
}
