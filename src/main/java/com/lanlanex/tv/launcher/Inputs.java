/*
 * Lists the TV's external inputs from its passthrough TV inputs, skipping hidden ones, and opens
 * one by starting the viewer for its passthrough channel. Failures give an empty list or false.
 */
package com.lanlanex.tv.launcher;

import android.content.Context;
import android.content.Intent;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** The TV's connected external inputs, as announced by its passthrough TV inputs. */
public final class Inputs {

    /**
     * id is the TV input id that open() takes.
     */
    public static final class Item {
        public final String id;
        public final String label;
        Item(String id, String label) { this.id = id; this.label = label; }
    }

    private Inputs() { }

    public static List<Item> list(Context c) {
        List<Item> out = new ArrayList<>();
        try {
            TvInputManager tim = (TvInputManager) c.getSystemService(Context.TV_INPUT_SERVICE);
            // A device without the TV input service has no inputs.
            if (tim == null) return out;
            for (TvInputInfo in : tim.getTvInputList()) {
                if (!in.isPassthroughInput()) continue;
                if (in.isHidden(c)) continue;
                CharSequence label = in.loadLabel(c);
                // An input with no label is called "HDMI" if it is an HDMI input, otherwise
                // "Input".
                String name = label != null ? label.toString()
                        : (in.getType() == TvInputInfo.TYPE_HDMI ? "HDMI" : "Input");
                out.add(new Item(in.getId(), name));
            }
        } catch (Throwable ignore) { }
        return out;
    }

    public static boolean open(Context c, String inputId) {
        try {
            // The passthrough channel URI is viewed with the channel item type, which is the form
            // a TV app opens.
            Uri uri = TvContract.buildChannelUriForPassthroughInput(inputId);
            c.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "vnd.android.cursor.item/channel")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            // True only means the viewer was started.
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
