package ipaulpro.afilechooser;

public final class R {
    public static final class string {
        public static final int internal_storage=0x7f07006d;
        public static final int storage_removed=0x7f07006e;
        public static final int choose_file=0x7f07006a;
        public static final int empty_directory=0x7f07006b;
        public static final int error_selecting_file=0x7f07006c;
    }
    public static final class layout {
        public static final int file=0x7f03002e;
    }
    public static final class style {
        public static final int fileChooserName=0x7f0a0117;
    }
    public static final class drawable {
        public static final int ic_file=0x7f02009e;
        public static final int ic_folder=0x7f02009f;
        public static final int ic_provider=0x7f0200a1;
    }
    public static final class dimen {
        public static final int list_item_padding=0x7f090051;
        public static final int list_padding=0x7f090052;
    }
    public static final class bool {
        public static final int use_activity=0x7f0b0003;
        public static final int use_provider=0x7f0b0004;
    }
}
