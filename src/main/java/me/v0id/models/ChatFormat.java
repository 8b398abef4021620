/*
 * Immutable chat format record: a name, a format string, an integer weight, three hover line lists
 * and three action/value string pairs for name, prefix and message, all set once in the
 * constructor. Instances order by weight, highest first, so sorting a list of them puts the
 * heaviest format at index 0.
 */
package me.v0id.models;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ChatFormat implements Comparable<ChatFormat> {
    private final String name;
    private final String format;
    private final int weight;
    private final List<String> hoverName;
    private final List<String> hoverPrefix;
    private final List<String> hoverMessage;
    private final String clickNameAction;
    private final String clickNameValue;
    private final String clickPrefixAction;
    private final String clickPrefixValue;
    private final String clickMessageAction;
    private final String clickMessageValue;

    public ChatFormat(String name, String format, int weight, List<String> hoverName, List<String> hoverPrefix, List<String> hoverMessage, String clickNameAction, String clickNameValue, String clickPrefixAction, String clickPrefixValue, String clickMessageAction, String clickMessageValue) {
        this.name = name;
        this.format = format;
        this.weight = weight;
        // The three lists are stored and returned as passed in, so a caller's later changes to
        // them show through the getters.
        this.hoverName = hoverName;
        this.hoverPrefix = hoverPrefix;
        this.hoverMessage = hoverMessage;
        this.clickNameAction = clickNameAction;
        this.clickNameValue = clickNameValue;
        this.clickPrefixAction = clickPrefixAction;
        this.clickPrefixValue = clickPrefixValue;
        this.clickMessageAction = clickMessageAction;
        this.clickMessageValue = clickMessageValue;
    }

    public String getName() {
        return name;
    }

    public String getFormat() {
        return format;
    }

    public int getWeight() {
        return weight;
    }

    public List<String> getHoverName() {
        return hoverName;
    }

    public List<String> getHoverPrefix() {
        return hoverPrefix;
    }

    public List<String> getHoverMessage() {
        return hoverMessage;
    }

    public String getClickNameAction() {
        return clickNameAction;
    }

    public String getClickNameValue() {
        return clickNameValue;
    }

    public String getClickPrefixAction() {
        return clickPrefixAction;
    }

    public String getClickPrefixValue() {
        return clickPrefixValue;
    }

    public String getClickMessageAction() {
        return clickMessageAction;
    }

    public String getClickMessageValue() {
        return clickMessageValue;
    }

    @Override
    public int compareTo(@NotNull ChatFormat other) {
        // Arguments are reversed so higher weight sorts first: this weight 10 and other weight 5
        // give compare(5, 10), a negative result, which puts the weight-10 format first;
        // Integer.compare also avoids the overflow that subtracting extreme weights could cause.
        return Integer.compare(other.weight, this.weight);
    }
}
