package net.selnevel.rainbow;

public final class Manifest {
    public static final class permission {
        /**
         * Full permission name string, namespaced under the net.selnevel.rainbow package.
         */
        public static final java.lang.String C2D_MESSAGE = "net.selnevel.rainbow.permission.C2D_MESSAGE";
    }
}
