package net.selnevel.rainbow.resources;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int app_icon = 0x7f080068;
        public static final int notify_icon = 0x7f08015d;
    }
    public static final class integer {
        private integer() {
        }

        public static final int google_play_services_version = 0x7f0a0008;
    }

    public static final class string {
        private string() {
        }

        public static final int app_id = 0x7f11001f;
    }

    public static final class style {
        private style() {
        }

        public static final int GCAlert = 0x7f1200ca;
        public static final int GCOverlay = 0x7f1200cb;
    }

    public static final class xml {
        private xml() {
        }

        public static final int network_security_config = 0x7f140003;
    }
}
