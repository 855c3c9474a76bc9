package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct ids, e.g. request codes for pending intents. */
public final class IdGenerator {
    /**
     * Ids start at 1. getAndIncrement gives each caller its own value, even across threads, until
     * the int wraps past Integer.MAX_VALUE.
     */
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int nextId() {
        return NEXT.getAndIncrement();
    }
}
