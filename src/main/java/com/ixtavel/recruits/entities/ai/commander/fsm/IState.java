package com.ixtavel.recruits.entities.ai.commander.fsm;

import javax.annotation.Nullable;

/**
 * One node in a state machine: what happens within a state.
 */
public interface IState<C, S extends Enum<S>> {

    /** Runs once, right after entering. Initialise state for the node here. */
    default void onEnter(C ctx) {}

    /** One tick. Return the state to change to, or null to stay. */
    @Nullable
    S tick(C ctx);

    /** Runs once, right before leaving. Release things the node acquired. */
    default void onExit(C ctx) {}

    /**
     * Minimum time to stay before an out-transition takes effect.
     */
    default int minDwellTicks() { return 0; }
}
