package com.ixtavel.recruits.entities.ai.commander.fsm;

import java.util.EnumMap;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

/*
 * State machine over enum keys, ticked externally. State classes implement the behaviour.
 */
public final class StateMachine<C, S extends Enum<S>> {

    private final EnumMap<S, IState<C, S>> states;
    private final C ctx;

    private S current;
    private int ticksInState;

    @Nullable private BiConsumer<S, S> listener;

    public StateMachine(Class<S> type, C ctx, S initial) {
        this.states = new EnumMap<>(type);
        this.ctx = ctx;
        // The first state is set directly. Its onEnter never runs, so it must not depend on that
        // call.
        this.current = initial; // no onEnter() for the initial state
    }

    public StateMachine<C, S> add(S key, IState<C, S> state) {
        states.put(key, state);
        return this;
    }

    public StateMachine<C, S> onChange(@Nullable BiConsumer<S, S> listener) {
        this.listener = listener;
        return this;
    }

    /** Ticks the current state and changes to the state it returns once its minimum dwell has passed. */
    public void tick(int elapsed) {
        // Time is added before the state ticks, so minDwellTicks is compared against the total
        // including this tick.
        ticksInState += elapsed;
        IState<C, S> s = states.get(current);
        if (s == null) return;
        S result = s.tick(ctx);
        // A result returned before the dwell has passed is dropped. The state has to keep
        // returning it until it takes effect.
        if (result != null && result != current && ticksInState >= s.minDwellTicks()) {
            change(result);
        }
    }

    /**
     * Changes state right away, ignoring the minimum dwell.
     */
    public void force(S next) {
        // Forcing the current state does nothing, and onExit/onEnter do not rerun.
        if (next != current) change(next);
    }

    /** Sets the state directly, without calling onExit / onEnter. */
    public void set(S state) { current = state; ticksInState = 0; }

    private void change(S next) {
        IState<C, S> leaving = states.get(current);
        if (leaving != null) leaving.onExit(ctx);

        S previous = current;
        current = next;
        ticksInState = 0;
        // The listener runs after the old state's onExit and before the new state's onEnter. get()
        // already returns the new state.
        if (listener != null) listener.accept(previous, next);

        IState<C, S> entering = states.get(next);
        if (entering != null) entering.onEnter(ctx);
    }

    public S get() { return current; }

    public boolean is(S state) { return current == state; }

    public int ticksInState() { return ticksInState; }
}
