// Stand-in for Brigadier's CommandDispatcher: parses a command line against the tree and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = parse(root, new StringReader(input), source, arguments, true);
        return command.run(new CommandContext<>(source, arguments));
    }

    /**
     * Walks the children the source may use: literals before arguments, the first full match
     * wins; the error of the deepest failing argument is reported, as Brigadier does.
     */
    private Command<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
            boolean first) throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() == null) {
                throw new CommandSyntaxException("Unknown or incomplete command, see below for error");
            }
            return node.getCommand();
        }
        if (!first) {
            if (reader.peek() != ' ') {
                throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
            }
            reader.skip();
        }
        CommandSyntaxException failure = null;
        // When a literal branch fails further on, argument children are still tried here;
        // Brigadier considers only the literal named by the next word.
        for (boolean literals : new boolean[] {true, false}) {
            for (CommandNode<S> child : node.getChildren()) {
                if (child instanceof LiteralCommandNode<S> != literals || !child.canUse(source)) {
                    continue;
                }
                StringReader branch = new StringReader(reader);
                Map<String, Object> branchArguments = new HashMap<>(arguments);
                try {
                    Object value = child.parse(branch);
                    if (!(child instanceof LiteralCommandNode<S>)) {
                        branchArguments.put(child.getName(), value);
                    }
                    Command<S> command = parse(child, branch, source, branchArguments, false);
                    arguments.putAll(branchArguments);
                    return command;
                } catch (CommandSyntaxException e) {
                    if (failure == null || !literals) {
                        failure = e;
                    }
                }
            }
        }
        throw failure != null ? failure : new CommandSyntaxException("Unknown or incomplete command, see below for error");
    }
}
