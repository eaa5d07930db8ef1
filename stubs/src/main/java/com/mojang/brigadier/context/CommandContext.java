// Stand-in for Brigadier's CommandContext (and its builder): the source, parsed arguments and command of one run.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments = new LinkedHashMap<>();
    private Command<S> command;
    private int nodes;

    public CommandContext(S source, String input) {
        this.source = source;
        this.input = input;
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    public Command<S> getCommand() {
        return command;
    }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> type) {
        Object result = arguments.get(name);
        if (result == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        // Brigadier maps primitive classes such as int.class to their wrappers before this check,
        // but this stub does not, so asking for int.class always throws here.
        if (!type.isInstance(result)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + result.getClass().getSimpleName() + ", not " + type);
        }
        return (V) result;
    }

    // Builder part, used while parsing.
    public CommandContext<S> copy() {
        CommandContext<S> copy = new CommandContext<>(source, input);
        copy.arguments.putAll(arguments);
        copy.command = command;
        copy.nodes = nodes;
        return copy;
    }

    public void withArgument(String name, Object value) {
        arguments.put(name, value);
    }

    public void withNode(Command<S> nodeCommand) {
        nodes++;
        command = nodeCommand;
    }

    /** True when no node has been parsed yet. */
    public boolean isEmpty() {
        return nodes == 0;
    }
}
