package com.brarorex.server.lang.ext.device;

import javax.annotation.Nullable;

/**
 * The HpX3d03aCcrConfigOptions class provides the options for setting up and
 * configuring the HpX3d03a card reader.
 */
public class HpX3d03aCcrConfigOptions {

    private boolean hpX3d03aCcrConfigEnabled;
    /**
     * Each card position may hold null, as the constructor and getters allow it. Nothing here
     * checks or normalises the stored text, so an empty string stays distinct from null.
     */
    private String hpX3d03aConfigCard1;
    private String hpX3d03aConfigCard2;
    private String hpX3d03aConfigCard3;
    private String hpX3d03aConfigCard4;

    /**
     * Constructor.
     * 
     * @param hpX3d03aCcrConfigEnabled True if using the HpX3d03a card reader.
     * @param hpX3d03aConfigCard1 The HpX3d03a configuration for the first
     *            position on the card reader.
     * @param hpX3d03aConfigCard2 The HpX3d03a configuration for the second
     *            position on the card reader.
     * @param hpX3d03aConfigCard3 The HpX3d03a configuration for the third
     *            position on the card reader.
     * @param hpX3d03aConfigCard4 The HpX3d03a configuration for the fourth
     *            position on the card reader.
     */
    public HpX3d03aCcrConfigOptions(boolean hpX3d03aCcrConfigEnabled, @Nullable String hpX3d03aConfigCard1,
            @Nullable String hpX3d03aConfigCard2, @Nullable String hpX3d03aConfigCard3, @Nullable String hpX3d03aConfigCard4) {
        // Values are stored exactly as passed. Positions 1 to 4 map one to one onto the four
        // fields, so the argument order decides which reader position each value configures.
        this.hpX3d03aCcrConfigEnabled = hpX3d03aCcrConfigEnabled;
        this.hpX3d03aConfigCard1 = hpX3d03aConfigCard1;
        this.hpX3d03aConfigCard2 = hpX3d03aConfigCard2;
        this.hpX3d03aConfigCard3 = hpX3d03aConfigCard3;
        this.hpX3d03aConfigCard4 = hpX3d03aConfigCard4;
    }

    /**
     * @return True if the HpX3d03a is being used as a card reader on that
     *         device.
     */
    public boolean isHpX3d03aCcrConfigEnabled() {
        return hpX3d03aCcrConfigEnabled;
    }

    /**
     * @param hpX3d03aCcrConfigEnabled The flag marking if HpX3d03a is being
     *            used as a card reader on that device.
     */
    public void setHpX3d03aCcrConfigEnabled(boolean hpX3d03aCcrConfigEnabled) {
        // Changing the flag leaves the four card positions untouched, so their values survive
        // being disabled and enabled again.
        this.hpX3d03aCcrConfigEnabled = hpX3d03aCcrConfigEnabled;
    }

    /**
     * @return The type of card associated with position 1 of the card reader.
     */
    @Nullable
    public String getHpX3d03aConfigCard1() {
        return hpX3d03aConfigCard1;
    }

    /**
     * @return The type of card associated with position 2 of the card reader.
     */
    @Nullable
    public String getHpX3d03aConfigCard2() {
        return hpX3d03aConfigCard2;
    }

    /**
     * @return The type of card associated with position 3 of the card reader.
     */
    @Nullable
    public String getHpX3d03aConfigCard3() {
        return hpX3d03aConfigCard3;
    }

    /**
     * @return The type of card associated with position 4 of the card reader.
     */
    @Nullable
    public String getHpX3d03aConfigCard4() {
        return hpX3d03aConfigCard4;
    }

    /**
     * Sets the type of card to associate with position 1 of the card reader.
     * 
     * @param cardType The type of card to associate with position 1.
     */
    public void setHpX3d03aConfigCard1(String cardType) {
        // No null check is done here, so null is stored and later returned by the matching getter,
        // just as when it is passed to the constructor.
        this.hpX3d03aConfigCard1 = cardType;
    }

    /**
     * Sets the type of card to associate with position 2 of the card reader.
     * 
     * @param cardType The type of card to associate with position 2.
     */
    public void setHpX3d03aConfigCard2(String cardType) {
        this.hpX3d03aConfigCard2 = cardType;
    }

    /**
     * Sets the type of card to associate with position 3 of the card reader.
     * 
     * @param cardType The type of card to associate with position 3.
     */
    public void setHpX3d03aConfigCard3(String cardType) {
        this.hpX3d03aConfigCard3 = cardType;
    }

    /**
     * Sets the type of card to associate with position 4 of the card reader.
     * 
     * @param cardType The type of card to associate with position 4.
     */
    public void setHpX3d03aConfigCard4(String cardType) {
        this.hpX3d03aConfigCard4 = cardType;
    }
}
