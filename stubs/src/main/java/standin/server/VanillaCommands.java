// Stand-in for the vanilla server's own commands: op, tp, list and stop.
package standin.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class VanillaCommands {
    private VanillaCommands() {
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // The name is taken as any single word, while the game's op command resolves player
        // profiles and selectors.
        dispatcher.register(class_2170.method_9247("op").requires(source -> source.method_9259(3))
                .then(class_2170.method_9244("player", StringArgumentType.word())
                        .executes(context -> op(context.getSource(), StringArgumentType.getString(context, "player")))));
        dispatcher.register(class_2170.method_9247("tp").requires(source -> source.method_9259(2))
                .then(class_2170.method_9244("player", class_2186.method_9305())
                        .then(class_2170.method_9244("location", VanillaCommands::position)
                                .executes(context -> tp(context.getSource(), class_2186.method_9315(context, "player"),
                                        context.getArgument("location", double[].class))))));
        dispatcher.register(class_2170.method_9247("list").executes(context -> list(context.getSource())));
        dispatcher.register(class_2170.method_9247("stop").requires(source -> source.method_9259(4)).executes(context -> {
            context.getSource().method_9226(() -> class_2561.method_43470("Stopping the server"), true);
            context.getSource().method_9211().stop(false);
            return 1;
        }));
    }

    private static int op(class_2168 source, String name) throws CommandSyntaxException {
        if (!source.method_9211().method_3760().addOp(name)) {
            throw new CommandSyntaxException("Nothing changed. The player already is an operator");
        }
        source.method_9226(() -> class_2561.method_43470("Made " + name + " a server operator"), true);
        return 1;
    }

    private static int tp(class_2168 source, class_3222 player, double[] pos) {
        player.setPos(pos[0], pos[1], pos[2]);
        source.method_9226(() -> class_2561.method_43470(String.format(Locale.ROOT, "Teleported %s to %f, %f, %f",
                player.method_7334().getName(), pos[0], pos[1], pos[2])), true);
        return 1;
    }

    private static int list(class_2168 source) {
        List<class_3222> players = source.method_9211().method_3760().method_14571();
        String names = players.stream().map(player -> player.method_7334().getName()).collect(Collectors.joining(", "));
        // The player limit of 20 is fixed text here, whereas the game reports the server's
        // configured maximum.
        source.method_9226(() -> class_2561.method_43470("There are " + players.size() + " of a max of 20 players online: " + names), false);
        return players.size();
    }

    /** "x y z"; as in the game, a whole-number x or z means the block's centre (+0.5). */
    private static double[] position(StringReader reader) throws CommandSyntaxException {
        // Only plain numbers are read, so relative (~) and local (^) coordinates, which the game
        // accepts, fail here with a syntax error.
        double[] pos = new double[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    throw new CommandSyntaxException("Incomplete (expected 3 coordinates)", reader.getString(), reader.getCursor());
                }
                reader.skip();
            }
            int start = reader.getCursor();
            pos[i] = reader.readDouble();
            if (i != 1 && !reader.getString().substring(start, reader.getCursor()).contains(".")) {
                pos[i] += 0.5;
            }
        }
        return pos;
    }
}
