package androidx.percentlayout.widget;

/**
 * Stand-in for androidx.percentlayout, which no registry here serves: the size fractions of a
 * child of a PercentFrameLayout. A negative fraction leaves that dimension as the layout
 * params give it.
 */
public class PercentLayoutHelper {
    public static class PercentLayoutInfo {
        public float widthPercent = -1f;
        public float heightPercent = -1f;
    }
}
