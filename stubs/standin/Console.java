// Stand-in server console, written for this project: starts the plugin and takes commands from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;

/**
 * Runs the plugin on the stand-in server with the data folder run/plugins/v0idChat and reads one command a line
 * until "stop" or the end of input. Everything players and the console receive is printed.
 * Start it with: mvn -q compile exec:java
 */
public final class Console {
    private static final String HELP = """
            Commands:
              join <name> [op] [perm=a,b] [group=x,y]   a player joins (groups: LuckPerms groups, primary first)
              quit <name>                               the player leaves
              chat <name> <text>                        the player chats
              cmd <name> /<command line>                the player types a command
              click <name> <slot> [right]               the player clicks a slot of the open inventory
              give <name> <MATERIAL> [amount]           puts items into the player's inventory
              console <command line>                    the console runs a command
              papi <name> <text>                        shows the text with PlaceholderAPI placeholders set
              tick <n>                                  advances n ticks (20 a second)
              settle                                    lets async work and the tasks it hands back finish
              stop                                      stops the server and quits
              help                                      shows this""";

    private Console() {
    }

    public static void main(String[] args) throws IOException {
        StandInServer.echo = true;
        StandInServer server = StandInServer.start(new File("run/plugins/v0idChat"));
        server.settle();
        System.out.println("Stand-in server running; type help for the commands.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("stop")) break;
            try {
                run(server, line);
            } catch (RuntimeException e) {
                System.out.println("Failed: " + e);
            }
            server.settle();
        }
        server.stop();
        System.out.println("Stopped.");
    }

    private static void run(StandInServer server, String line) {
        String[] word = line.split(" ", 3);
        String rest = word.length > 2 ? word[2] : "";
        switch (word[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join(server, line.split(" "));
            case "quit" -> server.quit(player(server, word));
            case "chat" -> player(server, word).chat(rest);
            case "cmd" -> player(server, word).command(rest);
            case "click" -> player(server, word).click(Integer.parseInt(rest.split(" ")[0]), rest.endsWith(" right"));
            case "give" -> {
                String[] item = rest.split(" ");
                Material material = Material.matchMaterial(item[0]);
                if (material == null) throw new IllegalArgumentException("unknown material " + item[0]);
                player(server, word).give(material, item.length > 1 ? Integer.parseInt(item[1]) : 1);
            }
            case "console" -> server.consoleCommand(line.substring("console".length()).strip());
            case "papi" -> System.out.println("[papi] " + server.setPlaceholders(player(server, word), rest));
            case "tick" -> server.tick(Long.parseLong(word[1]));
            case "settle" -> { }
            default -> System.out.println(HELP);
        }
    }

    private static void join(StandInServer server, String[] words) {
        if (words.length < 2) throw new IllegalArgumentException("join <name> [op] [perm=a,b] [group=x,y]");
        boolean op = false;
        Set<String> permissions = new HashSet<>();
        List<String> groups = new ArrayList<>();
        for (int i = 2; i < words.length; i++) {
            if (words[i].equals("op")) op = true;
            else if (words[i].startsWith("perm=")) permissions.addAll(List.of(words[i].substring(5).split(",")));
            else if (words[i].startsWith("group=")) groups.addAll(List.of(words[i].substring(6).split(",")));
            else throw new IllegalArgumentException("unknown join option " + words[i]);
        }
        server.join(words[1], op, permissions, groups);
    }

    private static StandInPlayer player(StandInServer server, String[] word) {
        if (word.length < 2) throw new IllegalArgumentException("a player name is missing");
        if (server.getPlayerExact(word[1]) instanceof StandInPlayer p) return p;
        throw new IllegalArgumentException("no player " + word[1] + " is online");
    }
}
