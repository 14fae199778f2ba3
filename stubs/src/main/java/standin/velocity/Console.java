// Stand-in host runtime (not a real API): the Velocity stand-in's console source; prints to stdout and records what it is sent.
package standin.velocity;

import com.velocitypowered.api.proxy.ConsoleCommandSource;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class Console implements ConsoleCommandSource {
    private final List<Component> messages = new CopyOnWriteArrayList<>();

    @Override
    public void sendMessage(Component message) {
        messages.add(message);
        System.out.println(PlainTextComponentSerializer.plainText().serialize(message));
    }

    /** Messages sent to the console, in order. */
    public List<Component> messages() {
        return List.copyOf(messages);
    }
}
