/*
 * Single-method callback that tells an implementer to start showing the game.
 */
package com.lanmerix.lib;

public interface CallBack {
    public abstract void startShowGame();
}
