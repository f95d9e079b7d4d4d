/*
 * Turns push and local notifications on or off by editing a bit mask kept through
 * PropellerSDKStorage, then tells an optional listener which types were requested. setEnabled
 * reads the stored mask, sets or clears the bits of each requested type and stores the result.
 * Only after a successful store does it call the listener once per concrete type. isEnabled tests
 * a type's bits against the stored mask.
 */
package com.solvefen.lib.propeller;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

final class PropellerSDKNotificationManager
{
    public static boolean setEnabled(
        Context context,
        boolean enable,
        PropellerSDKNotificationListener listener,
        PropellerSDKNotificationType... types
    )
    {
        if ((context == null) || (types == null)) return false;

        int mask = PropellerSDKStorage.loadEnabledNotificationsMask(context);
        Set<PropellerSDKNotificationType> list = new HashSet<>();

        boolean all = false;

        for (PropellerSDKNotificationType t : types)
        {
            // Null and repeated types are skipped, and NONE changes nothing. ALL, whose value
            // covers both bits, is applied and then ends the loop, so types listed after it are
            // ignored. From a stored mask of 1, enabling ALL gives 1 | 3 = 3.
            if (t == null || list.contains(t)) continue;

            switch (t)
            {
                case NONE:
                    continue;

                case ALL:
                    all = true;
            }

            if (enable)
            {
                mask |= t.value();
            }
            else
            {
                mask &= (~( t.value() ));
            }

            if (all) break;

            list.add(t);
        }

        // If the store fails, the method returns false without calling the listener.
        if (!PropellerSDKStorage.storeEnabledNotificationsMask(context, mask)) return false;

        if (listener == null) return true;

        PropellerSDKNotificationType typesToEnumerate[];

        // After ALL, every concrete type is reported; otherwise the collected set is reported, in
        // no fixed order.
        if (all)
        {
            typesToEnumerate = PropellerSDKNotificationType.values();
        }
        else
        {
            typesToEnumerate = new PropellerSDKNotificationType[list.size()];

            list.toArray(typesToEnumerate);
        }

        for (PropellerSDKNotificationType t : typesToEnumerate)
        {
            switch (t)
            {
                case NONE:
                case ALL:
                    continue;
            }

            if (enable)
            {
                listener.sdkOnNotificationEnabled(context, t);
            }
            else
            {
                listener.sdkOnNotificationDisabled(context, t);
            }
        }

        return true;
    }

    public static boolean isEnabled(
        Context context,
        PropellerSDKNotificationType type
    )
    {
        // ALL reads as enabled if either bit is set, and NONE never reads as enabled.
        return (
            (context != null) && (type != null) &&
            ((PropellerSDKStorage.loadEnabledNotificationsMask(context) & type.value()) != 0)
            );
    }
}
