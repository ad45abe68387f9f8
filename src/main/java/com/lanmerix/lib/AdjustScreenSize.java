/*
 * Keeps the player's vertical and horizontal screen offsets as ints in the private "screen_zoom"
 * preferences, and forwards live previews and border visibility to the game activity. The getters
 * return 0 when a value is unset or stored as -1. SetScreenZoom saves values, while
 * PreviewScreenZoom only moves the image.
 */
package com.lanmerix.lib;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanmerix.android.ew6.EW6Activity;

public class AdjustScreenSize {

    public static int GetScreenHorizontal() {
        SharedPreferences sp = EW6Activity.GetContext().getSharedPreferences("screen_zoom", Context.MODE_PRIVATE);
        int horizontal = sp.getInt("horizontal", 0);
        if (horizontal == -1) {
            horizontal = 0;
        }
        return horizontal;
    }

    public static int GetScreenVertical() {
        SharedPreferences sp = EW6Activity.GetContext().getSharedPreferences("screen_zoom", Context.MODE_PRIVATE);
        int vertical = sp.getInt("vertical", 0);
        if (vertical == -1) {
            vertical = 0;
        }
        return vertical;
    }

    public static void SetScreenZoom(int vertical, int horizontal) {
        SharedPreferences sp = EW6Activity.GetContext().getSharedPreferences("screen_zoom", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("vertical", vertical);
        editor.putInt("horizontal", horizontal);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the getters see the new values straight away.
        editor.apply();
    }

    public static void PreviewScreenZoom(int vertical, int horizontal) {
        // The arguments are passed in the opposite order to this method's parameters: horizontal
        // first, then vertical.
        EW6Activity.GetGameActivity().UpdateImagePosition(horizontal, vertical);
    }

    public static void SetBorderImageVisible(boolean visible) {
        EW6Activity.GetGameActivity().SetBorderImageVisible(visible);
    }
}
