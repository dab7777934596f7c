package guru.benson.pinch;

public final class R {
    // Resource type: string
    public static final class string {
        public static final int library_name = 0x7f1000d1;
    }
}
