// Stand-in for Minecraft's CommandManager (intermediary class_2170): the server's dispatcher, builder helpers and command running.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import org.slf4j.Logger;
import standin.server.VanillaCommands;

public class class_2170 {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    /** Registers the vanilla commands, then (as Fabric API does) fires CommandRegistrationCallback. */
    public class_2170(class_5364 environment, class_7157 registryAccess) {
        VanillaCommands.register(dispatcher);
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, registryAccess, environment);
    }

    public CommandDispatcher<class_2168> method_9235() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Runs a command (a leading "/" is dropped); errors go to the source, with the input up to the error point. */
    public void method_44252(class_2168 source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(input, source);
        } catch (CommandSyntaxException exception) {
            source.method_9213(class_2561.method_43470(exception.getRawMessage().getString()));
            if (exception.getInput() != null && exception.getCursor() >= 0) {
                int at = Math.min(exception.getInput().length(), exception.getCursor());
                // Minecraft also gives this context a click event that suggests the command, and
                // ends it with translatable text; here all of it is literal and nothing is
                // clickable.
                class_5250 context = class_2561.method_43470(at > 10 ? "..." : "").method_27692(class_124.field_1080)
                        .method_10852(class_2561.method_43470(exception.getInput().substring(Math.max(0, at - 10), at)));
                if (at < exception.getInput().length()) {
                    context.method_10852(class_2561.method_43470(exception.getInput().substring(at))
                            .method_27692(class_124.field_1061).method_27692(class_124.field_1073));
                }
                source.method_9213(context.method_10852(class_2561.method_43470("<--[HERE]").method_27692(class_124.field_1061)));
            }
        } catch (Exception exception) {
            LOGGER.error("Command exception: /{}", input, exception);
            source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command"));
        }
    }

    public enum class_5364 {
        /**
         * Minecraft also has ALL and INTEGRATED environments; this stub has only DEDICATED.
         */
        field_25420 // DEDICATED
    }
}
