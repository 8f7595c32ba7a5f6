/*
 * Gives units a target priority kept as a small integer index, with an enum mapping the indices 0
 * to 4 back to named priorities.
 */
package com.ixtavel.recruits.entities;

/**
 * A unit that picks its targets by a priority.
 */
public interface IHasTargetPriority {

    int getTargetPriority();

    void setTargetPriority(TargetPriority priority);

    enum TargetPriority {
        ANY(0),
        SIEGE_WEAPONS(1),
        CAVALRY(2),
        INFANTRY(3),
        SHIPS(4);

        private final int index;

        TargetPriority(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        /** An unknown index gives ANY. */
        public static TargetPriority fromIndex(int index) {
            for (TargetPriority priority : values()) {
                if (priority.index == index) return priority;
            }
            // Any index outside 0 to 4, such as a stored value from an unknown source, falls back
            // to ANY.
            return ANY;
        }
    }
}
