// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses and runs whole input lines and lists completions.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
	private static final char ARGUMENT_SEPARATOR = ' ';

	private final CommandNode<S> root = new CommandNode<>("", null, null, null, null);

	public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
		CommandNode<S> node = command.build();
		root.addChild(node);
		return node;
	}

	public CommandNode<S> getRoot() {
		return root;
	}

	public int execute(String input, S source) throws CommandSyntaxException {
		Parse<S> parse = parse(input, source);
		if (parse.cursor < input.length()) {
			if (parse.errors.size() == 1) {
				throw parse.errors.get(0);
			}
			if (parse.nodes.isEmpty()) {
				throw new CommandSyntaxException("Unknown or incomplete command", input, parse.cursor);
			}
			throw new CommandSyntaxException("Incorrect argument for command", input, parse.cursor);
		}
		if (parse.command == null) {
			throw new CommandSyntaxException("Unknown or incomplete command", input, parse.cursor);
		}
		return parse.command.run(new CommandContext<>(source, input, parse.arguments));
	}

	public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
		Parse<S> parse = parse(input, source);
		CommandNode<S> parent = root;
		int start = 0;
		Map<String, Object> arguments = new HashMap<>();
		for (Parsed<S> parsed : parse.nodes) {
			if (parsed.end() >= input.length()) {
				break;
			}
			parent = parsed.node();
			start = parsed.end() + 1;
			if (parsed.value() != null) {
				arguments.put(parsed.node().getName(), parsed.value());
			}
		}
		String remaining = input.substring(start).toLowerCase(Locale.ROOT);
		CommandContext<S> context = new CommandContext<>(source, input, arguments);
		TreeSet<String> texts = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		for (CommandNode<S> child : parent.getChildren()) {
			if (!child.canUse(source)) {
				continue;
			}
			if (child.isLiteral()) {
				if (child.getName().toLowerCase(Locale.ROOT).startsWith(remaining)) {
					texts.add(child.getName());
				}
				continue;
			}
			// Argument nodes without a custom provider suggest nothing in this stub; Brigadier
			// falls back to the argument type's own suggestions.
			SuggestionProvider<S> provider = child.getCustomSuggestions();
			if (provider == null) {
				continue;
			}
			try {
				// The future is joined on the calling thread here, whereas Brigadier combines the
				// futures and completes the result when they finish.
				texts.addAll(provider.getSuggestions(context, new SuggestionsBuilder(input, start)).join().getList());
			} catch (CommandSyntaxException e) {
				continue;
			}
		}
		return CompletableFuture.completedFuture(new Suggestions(start, new ArrayList<>(texts)));
	}

	/**
	 * Only follows children word by word; Brigadier's redirects and forks have no counterpart in
	 * this stub.
	 */
	private Parse<S> parse(String input, S source) {
		return parseChildren(root, input, 0, source, new Parse<>(List.of(), Map.of(), 0, null, List.of()));
	}

	private Parse<S> parseChildren(CommandNode<S> node, String input, int start, S source, Parse<S> soFar) {
		int wordEnd = input.indexOf(ARGUMENT_SEPARATOR, start);
		String word = input.substring(start, wordEnd < 0 ? input.length() : wordEnd);
		List<CommandSyntaxException> errors = new ArrayList<>();
		Parse<S> best = null;
		for (CommandNode<S> child : node.getRelevantNodes(word)) {
			if (!child.canUse(source)) {
				continue;
			}
			StringReader reader = new StringReader(input);
			reader.setCursor(start);
			Object value = null;
			try {
				if (child.isLiteral()) {
					reader.setCursor(start + word.length());
				} else {
					value = child.getType().parse(reader);
				}
				if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR) {
					throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", input, reader.getCursor());
				}
			} catch (CommandSyntaxException e) {
				errors.add(e);
				continue;
			}
			Parse<S> next = soFar.with(new Parsed<>(child, start, reader.getCursor(), value));
			if (reader.getCursor() + 1 < input.length()) {
				next = parseChildren(child, input, reader.getCursor() + 1, source, next);
			}
			if (best == null || next.isBetterThan(best, input)) {
				best = next;
			}
		}
		if (best != null) {
			return best;
		}
		return new Parse<>(soFar.nodes, soFar.arguments, soFar.cursor, soFar.command, errors);
	}

	private record Parsed<S>(CommandNode<S> node, int start, int end, Object value) {
	}

	private record Parse<S>(List<Parsed<S>> nodes, Map<String, Object> arguments, int cursor, Command<S> command, List<CommandSyntaxException> errors) {
		Parse<S> with(Parsed<S> parsed) {
			List<Parsed<S>> nextNodes = new ArrayList<>(nodes);
			nextNodes.add(parsed);
			Map<String, Object> nextArguments = new HashMap<>(arguments);
			if (parsed.value() != null) {
				nextArguments.put(parsed.node().getName(), parsed.value());
			}
			return new Parse<>(nextNodes, nextArguments, parsed.end(), parsed.node().getCommand(), List.of());
		}

		boolean isBetterThan(Parse<S> other, String input) {
			boolean complete = cursor >= input.length();
			boolean otherComplete = other.cursor >= input.length();
			if (complete != otherComplete) {
				return complete;
			}
			return errors.isEmpty() && !other.errors.isEmpty();
		}
	}
}
