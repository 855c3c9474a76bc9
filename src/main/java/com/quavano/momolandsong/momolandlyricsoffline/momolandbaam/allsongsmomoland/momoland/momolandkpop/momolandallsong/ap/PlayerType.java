package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

/** How the player gets a podcast's audio: STREAM plays it from its source as it arrives. */
public enum PlayerType {
    /**
     * The constant's name is stored in the preferences, so renaming it makes saved settings fail
     * to read.
     */
    STREAM
}
