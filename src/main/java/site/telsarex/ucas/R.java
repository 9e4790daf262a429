package site.telsarex.ucas;

/**
 * Resource IDs referenced by the app code.
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ucas_logo = 2131165293;

        private drawable() {
        }
    }

    public static final class style {
        public static int Theme_UmosUCAS = 2131624202;

        private style() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int scan_code = 2131558447;

        private string() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131755008;

        private xml() {
        }
    }
}
