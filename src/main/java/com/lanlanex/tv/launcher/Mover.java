/*
 * Drives a single D-pad reorder session for one grabbed tile at a time. start ends any earlier
 * session, then installs a key listener on the tile that maps arrow presses to a target index
 * among the group's first movable children. Each accepted step runs the reorder inside Flip.run,
 * calls onMove and scrolls the tile back into view. OK, Enter, Escape and Back end the session on
 * key release. end removes the listener, clears the moving state and runs onEnd exactly once.
 */
package com.lanlanex.tv.launcher;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanlanex.tv.ui.Flip;

/**
 * Reorder mode, done with remote arrows: the D-pad walks the grabbed app
 * through the grid — the layout FLIP-animates every step, so the app visibly
 * slides to where it lands (Left/Right let an app hop between lines at the
 * row ends). Tap OK to drop it.
 */
public final class Mover {
  /**
   * Non-null exactly while a session is active, which is what active() reports.
   */
  private AppTile tile;
  private Runnable ended;

  public boolean active() {
    return tile != null;
  }

  /**
   * Grab {@code tile} in {@code group}, whose first {@code movable} children
   * are reorderable ({@code columns} = grid width, 0 for a single line). {@code onMove}
   * persists after every step; {@code onEnd} fires once when settled.
   */
  public void start(AppTile tile, ViewGroup group, int movable, int columns,
                    Runnable onMove, Runnable onEnd) {
    // Ending first means a previous session's onEnd runs before this session's callback replaces
    // it.
    end();
    this.tile = tile;
    this.ended = onEnd;
    tile.setMoving(true, columns > 0);
    tile.requestFocus();
    tile.setOnKeyListener((v, keyCode, event) -> {
      boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
      // The index is looked up on every key event because earlier steps have moved the tile.
      int from = group.indexOfChild(tile);
      boolean rtl = group.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
      int to;
      switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_LEFT:
          // Under right-to-left layout the visual left holds the higher index, so Left adds one
          // instead of subtracting.
          to = from + (rtl ? 1 : -1);
          break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
          to = from + (rtl ? -1 : 1);
          break;
        case KeyEvent.KEYCODE_DPAD_UP:
          // With columns 0, Up and Down leave to equal to from, so the move check below rejects
          // them while the key is still consumed.
          to = columns > 0 ? from - columns : from;
          break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
          to = columns > 0 ? from + columns : from;
          // With movable 10 and columns 4, from 6 gives to 10, which is outside the range; row 1
          // is before row 2 ((10-1)/4), so the tile lands on index 9. From 9, row 2 is not before
          // row 2, so to stays 13 and the step is rejected.
          if (columns > 0 && to >= movable
              && from / columns < (movable - 1) / columns) {
            to = movable - 1; // last (partial) row: land on its last tile
          }
          break;
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_ESCAPE:
        case KeyEvent.KEYCODE_NUMPAD_ENTER:
        case KeyEvent.KEYCODE_BACK:
          // Both the down and the up event are consumed, and ending only on the up keeps the whole
          // press inside reorder mode.
          if (!down) end();     // swallow until released
          return true;
        default:
          return false;         // anything else leaks as usual
      }
      // Steps happen only on key-down and only within [0, movable); out-of-range presses still
      // return true, so focus cannot escape the tile.
      if (down && from >= 0 && to >= 0 && to < movable && to != from) {
        final int target = to;
        // Per the class comment, doing the reorder inside Flip.run makes the layout animate the
        // step; onMove runs right after so every step is persisted.
        Flip.run(group, () -> Flip.step(group, from, target));
        onMove.run();
        // Keep the grabbed tile on screen as the rows shift.
        tile.post(() -> tile.requestRectangleOnScreen(
            new Rect(0, 0, tile.getWidth(), tile.getHeight()), false));
      }
      return true;
    });
  }

  public void end() {
    if (tile == null) return;
    // tile and ended are cleared before the callback runs, so a nested end() returns early and the
    // callback never fires twice.
    AppTile t = tile;
    tile = null;
    t.setOnKeyListener(null);
    t.setMoving(false, false);
    Runnable cb = ended;
    ended = null;
    if (cb != null) cb.run();
  }
}
