/*
 * Turns two tilt values into one of four screen orientations with hysteresis, and maps an
 * orientation to a rotation in degrees. calculateOrientation returns the previous orientation
 * inside a dead zone. Otherwise it lets the axis matching the current family, portrait or
 * landscape, decide first. Callers feed the result back as prevOrientation.
 */
package com.cymevia.securecomm.ui.util;

public class OrientationUtil {

    private static final String TAG = "OrientationUtil";

    public final static int ORIENTATION_PORTRAIT = 0;
    public final static int ORIENTATION_LANDSCAPE_REVERSE = 1;
    public final static int ORIENTATION_LANDSCAPE = 2;
    public final static int ORIENTATION_PORTRAIT_REVERSE = 3;

    public static float calculateRotation(int curOrientation) {
        float rotation = 0f;
        switch (curOrientation) {
            case ORIENTATION_PORTRAIT:
                rotation = 0f;
                break;
            case ORIENTATION_LANDSCAPE:
                rotation = 90f;
                break;
            case ORIENTATION_PORTRAIT_REVERSE:
                rotation = 180f;
                break;
            default:
            // The default falls through to this case, so any unknown orientation gives 270
            // degrees.
            case ORIENTATION_LANDSCAPE_REVERSE:
                rotation = 270f;
                break;
        }

        return rotation;
    }

    public static int calculateOrientation(int prevOrientation, double gX, double gY) {

        // A prevOrientation outside 0–3 that passes the dead-zone check returns portrait, because
        // neither branch below runs.
        int curOrientation = ORIENTATION_PORTRAIT;

        // Dead zone: for example gX = 10 and gY = 20 keeps the previous orientation; |gX| above
        // 150 is treated like near zero.
        if (Math.abs(gY) < 30 && (Math.abs(gX) < 30 || Math.abs(gX) > 150))
            return prevOrientation;

        // From portrait, gY wins whenever |gY| ≥ 30; gX in [30, 150] switches to landscape only
        // when gY is small.
        if (prevOrientation == ORIENTATION_PORTRAIT || prevOrientation == ORIENTATION_PORTRAIT_REVERSE) {

            if (Math.abs(gY) >= 30) {

                if (gY > 0)
                    curOrientation = ORIENTATION_PORTRAIT_REVERSE;
                else
                    curOrientation = ORIENTATION_PORTRAIT;
            } else {

                if (Math.abs(gX) >= 30 && Math.abs(gX) <= 150) {

                    if (gX > 0)
                        curOrientation = ORIENTATION_LANDSCAPE_REVERSE;
                    else
                        curOrientation = ORIENTATION_LANDSCAPE;
                }
            }
        }

        // From landscape, gX decides first. Example: gX = 40, gY = 80 stays LANDSCAPE_REVERSE
        // here, while the same input from portrait gives PORTRAIT_REVERSE.
        if (prevOrientation == ORIENTATION_LANDSCAPE || prevOrientation == ORIENTATION_LANDSCAPE_REVERSE) {

            if (Math.abs(gX) >= 30 && Math.abs(gX) <= 150) {

                if (gX > 0)
                    curOrientation = ORIENTATION_LANDSCAPE_REVERSE;
                else
                    curOrientation = ORIENTATION_LANDSCAPE;
            } else {

                if (Math.abs(gY) >= 30) {

                    if (gY > 0) {
                        curOrientation = ORIENTATION_PORTRAIT_REVERSE;
                    } else {
                        curOrientation = ORIENTATION_PORTRAIT;
                    }
                }
            }
        }

        return curOrientation;
    }
}
