/*
 * Combines a set of debug modes into one bit mask and answers whether a given mode falls inside
 * it.
 */
package com.solvefen.lib.propeller;

final class PropellerSDKDebug
{
    enum Mode
    {
        NONE,
        ALL,
        DEFAULT,
        WEBVIEW_CONTENT,
        WEBVIEW_JAVASCRIPT,
        WEBVIEW_REMOTE,
        NOTIFICATIONS,
        ANALYTICS,
        MEMORY,
        DEEP_LINK,
        ;

        public int mask()
        {
            if (this.equals(NONE)) return 0;

            if (this.equals(ALL)) return -1;

            // DEFAULT, third in order, takes bit 1 and each later mode takes the next bit, so
            // DEEP_LINK is 1 << 7 = 128. ALL sets every bit.
            return (1 << (super.ordinal() - 2));
        }
    }

    private int mMask;

    public PropellerSDKDebug(Mode... mode)
    {
        if (mode == null) return;

        for (Mode m : mode) if (m != null) mMask |= m.mask();
    }

    public boolean isEnabled(Mode mode)
    {
        if (mode == null) return false;

        return ((mMask & mode.mask()) != 0);
    }
}
