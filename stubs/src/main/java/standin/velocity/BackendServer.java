// Stand-in host runtime (not a real API): a named backend of the Velocity stand-in, bound to a Paper stand-in through Link.Backend.
package standin.velocity;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import standin.Link;

public final class BackendServer implements RegisteredServer {
    private final ServerInfo info;
    final Link.Backend link;
    final Set<ProxyPlayer> players = new CopyOnWriteArraySet<>();

    BackendServer(String name, Link.Backend link) {
        this.info = new ServerInfo(name);
        this.link = link;
    }

    @Override
    public ServerInfo getServerInfo() {
        return info;
    }

    @Override
    public Collection<Player> getPlayersConnected() {
        return List.copyOf(players);
    }
}
