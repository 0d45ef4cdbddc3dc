/*
 * Shared constants: the log tag, preference file and key names, activity request codes, and two
 * enums that map touch and pinch-zoom phases to fixed integer codes.
 */
package com.prirorel.pirates;

public class Consts
{
    public static final String LogTag = "pirates";
    public static final String GAME_LOCALE_PREFS_KEY = "gameLocal";
    public static final String PREFS_NAME = "PiratesPrefsFile";

    /**
     * Request codes sit in separate values, 4001, 4002 and 5001, so onActivityResult can tell the
     * requests apart.
     */
    public static final int REQUEST_LOGIN_GOOGLE_PLAY_SERVICES = 4001;
    public static final int REQUEST_SHOW_ACHIEVEMENTS = 4002;

    public static final int REQUEST_PURCHAISE = 5001;

    /**
     * Each constant carries an explicit code equal to its declaration position, 0 for Down up to 5
     * for HoldEnd, and getValue returns that code rather than relying on ordinal().
     */
    public enum BETouchEvent
    {
        Down(0),
        Move(1),
        Up(2),
        Lost(3),
        HoldBegin(4),
        HoldEnd(5);

        private final int value;
        BETouchEvent(int value) {this.value = value;}
        public int getValue() {return value;}
    }
    public enum BEPinchZoomEvent
    {
        Begin(0),
        Scale(1),
        End(2);

        private final int value;
        BEPinchZoomEvent(int value) {this.value = value;}
        public int getValue() {return value;}
    }
}
