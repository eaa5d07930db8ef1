// Stand-in for Minecraft's EntityArgumentType (intermediary class_2186): a single online player, by name or UUID.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.UUID;

public class class_2186 implements ArgumentType<String> {
    public static class_2186 method_9305() {
        return new class_2186();
    }

    public static class_3222 method_9315(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        String target = context.getArgument(name, String.class);
        class_3324 players = context.getSource().method_9211().method_3760();
        class_3222 player = players.method_14566(target);
        if (player == null && target.length() == 36) {
            try {
                player = players.method_14602(UUID.fromString(target));
            } catch (IllegalArgumentException notUuid) {
                // not a UUID either
            }
        }
        if (player == null) {
            throw new CommandSyntaxException("No player was found");
        }
        return player;
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        if (reader.getCursor() == start) {
            throw new CommandSyntaxException("Invalid name or UUID", reader.getString(), start);
        }
        return reader.getString().substring(start, reader.getCursor());
    }
}
