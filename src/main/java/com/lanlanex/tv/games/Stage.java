package com.lanlanex.tv.games;

import android.widget.LinearLayout;

/**
 * One game's part, as seen by the activity hosting it.
 */
abstract class Stage {

    final GamesActivity host;

    Stage(GamesActivity host) { this.host = host; }

    /** Build the game's views inside the given layout. */
    abstract void show(LinearLayout root);

    /** Advance to the given time; true if anything changed. */
    abstract boolean tick(long now);

    /** Handle a player's message; true if it was accepted. */
    abstract boolean message(int pid, GameWire.In in, long now);

    /** The current state, encoded for one player's device. */
    abstract String state(int pid, long now);

    /** Paint the current state. */
    abstract void render(boolean arrived);

    /** Whether the game has ended. */
    abstract boolean over();
}
