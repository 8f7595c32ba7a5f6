/*
 * Collects report lines in insertion order and refuses any line beyond MAX_LINES, so callers can
 * stop early using add's result or isFull.
 */
package com.ixtavel.recruits.api.governor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Up to six report lines collected from the modules. */
public class GovernorReport {

    public static final int MAX_LINES = 6;

    private final List<Component> lines = new ArrayList<>();

    public boolean add(Component line) {
        // A null line is rejected and does not use up a slot. Once six lines are held, a seventh
        // add returns false and the list stays at six.
        if (line == null || lines.size() >= MAX_LINES) return false;
        lines.add(line);
        return true;
    }

    public boolean isFull() {
        return lines.size() >= MAX_LINES;
    }

    public boolean isEmpty() {
        return lines.isEmpty();
    }

    public List<Component> getLines() {
        // Read-only view, so later adds still show through it.
        return Collections.unmodifiableList(lines);
    }
}
