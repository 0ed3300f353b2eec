/*
 * Holds the fixed count of online frames and masks, 20, behind one static getter.
 */
package com.valrivex.loveframes.helper;

/** The online frames and masks that the loaders look for, numbered 1 to getOnlineCount(). */
public class OnlineResources {
    private static final int ONLINE_COUNT = 20;

    public static int getOnlineCount() {
        return ONLINE_COUNT;
    }
}
