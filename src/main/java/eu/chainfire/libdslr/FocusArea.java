/*
 * Describes one focus area of a frame: its rectangle, its kind and its state, and ranks states so
 * that FrameParser can choose which area to report.
 */
package eu.chainfire.libdslr;

import android.graphics.Rect;

public final class FocusArea {

    public Rect rect = new Rect();
    public FocusType type = FocusType.None;
    public FocusState state = FocusState.None;

    public FocusArea() {
    }

    public FocusArea(FocusArea other) {
        // Copies the four coordinates into this object's own Rect rather than sharing the other
        // Rect.
        rect.top = other.rect.top;
        rect.left = other.rect.left;
        rect.bottom = other.rect.bottom;
        rect.right = other.rect.right;
        type = other.type;
        state = other.state;
    }

    /**
     * Ranks states as Focus 3, Fail 2, Visible 1 and None 0; FrameParser replaces its reported
     * state only on a strictly higher rank.
     */
    public static int getPriority(FocusState fs) {
        switch(fs) {
            case Focus:
                return 3;
            case Visible:
                return 1;
            case None:
                return 0;
            case Fail:
                return 2;
            default:
                return 0;
        }
    }

}
