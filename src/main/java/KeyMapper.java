/**
 * Translates raw key codes into the small action numbers kept in keyStates. The digit keys 2, 4,
 * 6, 8 and 5 give the MIDP game actions UP, LEFT, RIGHT, DOWN and FIRE, and 1 and 3 give 3 and 4.
 * The soft keys give 20 or 8 and 21, and other codes fall back to getGameAction, or to 0 if that
 * throws.
 */
public final class KeyMapper {
    /**
     * Results serve as bit numbers in keyStates and indices in a 32-entry array, so they must stay
     * below 32.
     */
    public static final int mapKey(int code) {
        switch (code) {
            case -5:
                return 8;
            case -7:
                return 21;
            case -6:
                if (GameController.state == 101 || GameController.state == 103) {
                    return 20;
                }
                return 8;
            case -16:
                return 0;
            case 49:
                return 3;
            case 50:
                return 1;
            case 51:
                return 4;
            case 52:
                return 2;
            case 53:
                return 8;
            case 54:
                return 5;
            case 56:
                return 6;
            default:
                try {
                    return GameCanvas.instance.getGameAction(code);
                } catch (Exception e) {
                    return 0;
                }
        }
    }
}
