// Stand-in for Brigadier's CommandDispatcher: the command tree; parses typed commands against it and runs them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", null, source -> true);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Errors use the texts Minecraft gives Brigadier's built-in exceptions. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parseNodes(root, new StringReader(input), new CommandContext<>(source, input));
        if (parse.reader.canRead()) {
            if (parse.errors.size() == 1) {
                throw parse.errors.values().iterator().next();
            }
            throw new CommandSyntaxException(parse.context.isEmpty()
                    ? "Unknown or incomplete command, see below for error" : "Incorrect argument for command",
                    input, parse.reader.getCursor());
        }
        if (parse.context.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error", input, parse.reader.getCursor());
        }
        // Runs only the matched command and returns its result. Real Brigadier also follows
        // redirects and forks through child contexts, which this stub does not.
        return parse.context.getCommand().run(parse.context);
    }

    /** Tries every usable candidate child; prefers a parse that used all the input, then one without errors. */
    private Parse<S> parseNodes(CommandNode<S> node, StringReader original, CommandContext<S> soFar) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<Parse<S>> potentials = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(soFar.getSource())) {
                continue;
            }
            CommandContext<S> context = soFar.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                            reader.getString(), reader.getCursor());
                }
            } catch (CommandSyntaxException exception) {
                errors.put(child, exception);
                continue;
            }
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new Parse<>(context, reader, Map.of()));
            }
        }
        return potentials.stream()
                .min(Comparator.<Parse<S>, Boolean>comparing(parse -> parse.reader.canRead()).thenComparing(parse -> !parse.errors.isEmpty()))
                .orElse(new Parse<>(soFar, original, errors));
    }

    private record Parse<S>(CommandContext<S> context, StringReader reader, Map<CommandNode<S>, CommandSyntaxException> errors) {
    }
}
