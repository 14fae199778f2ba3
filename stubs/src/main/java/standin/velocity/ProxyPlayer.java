// Stand-in host runtime (not a real API): a player on the Velocity stand-in; records what it is sent and what reaches its client.
package standin.velocity;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.server.ServerInfo;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;

public final class ProxyPlayer implements Player {
    /** A plug-in message that reached the player's client. */
    public record ClientMessage(String channel, byte[] data) {
    }

    private final String name;
    private final UUID id;
    private final List<Component> messages = new CopyOnWriteArrayList<>();
    private final List<ClientMessage> clientMessages = new CopyOnWriteArrayList<>();
    private volatile Connection connection;

    ProxyPlayer(String name, UUID id) {
        this.name = name;
        this.id = id;
    }

    @Override
    public String getUsername() {
        return name;
    }

    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Optional<ServerConnection> getCurrentServer() {
        return Optional.ofNullable(connection);
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(message);
    }

    /** Chat messages sent to this player, in order. */
    public List<Component> messages() {
        return List.copyOf(messages);
    }

    /** Plug-in messages from the backend that no PluginMessageEvent listener handled, in order. */
    public List<ClientMessage> clientMessages() {
        return List.copyOf(clientMessages);
    }

    void toClient(String channel, byte[] data) {
        clientMessages.add(new ClientMessage(channel, data));
    }

    Connection connection() {
        return connection;
    }

    void join(BackendServer server) {
        connection = new Connection(server);
        server.players.add(this);
    }

    /** Leaves the current server: the backend player quits, then the connection is gone. */
    void leave() {
        Connection c = connection;
        if (c == null) {
            return;
        }
        c.server.link.playerLeft(id);
        connection = null;
        c.server.players.remove(this);
    }

    final class Connection implements ServerConnection {
        private final BackendServer server;

        private Connection(BackendServer server) {
            this.server = server;
        }

        @Override
        public ServerInfo getServerInfo() {
            return server.getServerInfo();
        }

        @Override
        public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
            if (connection != this) {
                return false;
            }
            server.link.fromProxy(id, identifier.getId(), data.clone());
            return true;
        }
    }
}
