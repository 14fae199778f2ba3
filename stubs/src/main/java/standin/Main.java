// Stand-in host launcher (not a real API): java -jar stubs-host.jar paper|velocity [dir] | licensing [port]
package standin;

import java.util.Arrays;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        String which = args.length > 0 ? args[0] : "";
        String[] rest = args.length > 0 ? Arrays.copyOfRange(args, 1, args.length) : args;
        switch (which) {
            case "paper" -> standin.paper.PaperHost.main(rest);
            case "velocity" -> standin.velocity.VelocityHost.main(rest);
            case "licensing" -> standin.licensing.LicenseServer.main(rest);
            default -> {
                System.err.println("usage: java -jar stubs-host.jar paper|velocity [dir] | licensing [port]");
                System.exit(2);
            }
        }
    }
}
