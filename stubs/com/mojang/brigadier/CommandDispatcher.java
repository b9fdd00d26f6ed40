// Stand-in for Brigadier's CommandDispatcher: a small word-by-word parser over the registered trees.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Brigadier's register returns the built node and merges literals that share a name. This stub
     * returns nothing and keeps duplicates, and parse only ever reaches the first of them.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /**
     * Walks the trees one word at a time. A node whose requirement fails for the source is not
     * there for it; parsing stops at the first word no node takes.
     */
    public ParseResults<S> parse(String command, S source) {
        StringReader reader = new StringReader(command);
        CommandContextBuilder<S> context = new CommandContextBuilder<>(source);
        List<ArgumentBuilder<S, ?>> nodes = roots;
        while (reader.canRead()) {
            ArgumentBuilder<S, ?> match = null;
            for (ArgumentBuilder<S, ?> node : nodes) {
                int start = reader.getCursor();
                if (node.getRequirement().test(source) && matches(node, reader, context)
                        && (!reader.canRead() || reader.peek() == ' ')) {
                    match = node;
                    break;
                }
                reader.setCursor(start);
            }
            if (match == null) {
                break;
            }
            context.withCommand(match.getCommand());
            nodes = match.getArguments();
            if (reader.canRead()) {
                reader.skip();
            }
        }
        return new ParseResults<>(context, reader);
    }

    private boolean matches(ArgumentBuilder<S, ?> node, StringReader reader, CommandContextBuilder<S> context) {
        if (node instanceof LiteralArgumentBuilder<?> literal) {
            return reader.readUnquotedString().equals(literal.getLiteral());
        }
        RequiredArgumentBuilder<S, ?> argument = (RequiredArgumentBuilder<S, ?>) node;
        try {
            context.withArgument(argument.getName(), argument.getType().parse(reader));
            return true;
        } catch (CommandSyntaxException e) {
            return false;
        }
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        CommandContextBuilder<S> context = parse.getContext();
        if (parse.getReader().canRead() || context.getCommand() == null) {
            // Brigadier reports unknown commands and bad arguments with separate errors; this stub
            // throws this one message for every failure.
            throw new CommandSyntaxException("Unknown or incomplete command: " + parse.getReader().getString());
        }
        return context.getCommand().run(context.build());
    }
}
