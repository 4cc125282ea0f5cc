// Stand-in for Brigadier's command tree node: a literal (no argument type) or an argument, with its children, requirement, action and suggestions.
package com.mojang.brigadier.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

public class CommandNode<S> {
	private final String name;
	private final ArgumentType<?> type;
	private final Command<S> command;
	private final Predicate<S> requirement;
	private final SuggestionProvider<S> customSuggestions;
	private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

	public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement, SuggestionProvider<S> customSuggestions) {
		this.name = name;
		this.type = type;
		this.command = command;
		this.requirement = requirement;
		this.customSuggestions = customSuggestions;
	}

	public String getName() {
		return name;
	}

	public boolean isLiteral() {
		return type == null;
	}

	public ArgumentType<?> getType() {
		return type;
	}

	public Command<S> getCommand() {
		return command;
	}

	public SuggestionProvider<S> getCustomSuggestions() {
		return customSuggestions;
	}

	public boolean canUse(S source) {
		return requirement == null || requirement.test(source);
	}

	public CommandNode<S> getChild(String name) {
		return children.get(name);
	}

	public Collection<CommandNode<S>> getChildren() {
		return children.values();
	}

	/**
	 * A child with an existing name replaces the old node and its subtree here; Brigadier instead
	 * merges the new node's command and children into the existing one.
	 */
	public void addChild(CommandNode<S> node) {
		children.put(node.getName(), node);
	}

	public List<CommandNode<S>> getRelevantNodes(String word) {
		List<CommandNode<S>> arguments = new ArrayList<>();
		for (CommandNode<S> child : children.values()) {
			if (child.isLiteral()) {
				if (child.getName().equals(word)) {
					return List.of(child);
				}
			} else {
				arguments.add(child);
			}
		}
		return arguments;
	}
}
