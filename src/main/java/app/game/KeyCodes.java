/*
 * Turns the codes -1 through -8 into the small values below and every other code into 8, so the
 * returned char is always 0 to 9 and never 7.
 */
package app.game;

public final class KeyCodes {

    public static char mapKey(int key) {
        switch (key) {
            case -1:
                return 5;
            case -2:
                return 6;
            case -3:
                return 3;
            case -4:
                return 4;
            case -5:
                return 2;
            case -6:
                return 0;
            case -7:
                return 1;
            case -8:
                return 9;

            default:
                return 8;
        }
    }
}
