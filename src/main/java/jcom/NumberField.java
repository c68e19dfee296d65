/*
 * Shows an integer as a row of sprite frames, one per slot. setValue turns the value into frame
 * numbers in the digits array, slot 0 for a minus sign and the rest for decimal digits. draw walks
 * that array, moving the sprite's x by the spacing for each frame, then restores x. The field type
 * fixes the limit, right-aligns on the start x (type 1), or draws every slot (type 2).
 */
package jcom;

public class NumberField extends Sprite {

    private int mode;
    private int maxValue;
    private int spacing;
    private int[] digits;
    private int digitCount;
    private int value;

    public NumberField(String resource, int digitTotal, int initValue, int digitSpacing, int x, int y, int fieldType) {
        super(resource, 1);
        init(digitTotal, initValue, digitSpacing, x, y, fieldType);
    }

    private void init( int digits, int initValue, int digitSpacing, int xPos, int yPos, int fieldType) {
        this.digitCount = digits;
        this.digits = new int[this.digitCount];
        this.spacing = digitSpacing;
        this.mode = fieldType;
        switch (this.mode) {
            case 2:
                // Type 2 takes initValue as the limit and never calls setValue, so every slot
                // stays frame 0 until setValue runs.
                this.maxValue = initValue;
                break;
            default:
                setValue(initValue);
                this.maxValue = 1;
                // Limit is 10^(digitCount-1)-1 because one slot is kept for the sign: 4 slots give
                // 999.
                for (int i = 1; i < this.digitCount; i++) {
                    this.maxValue *= 10;
                }
                this.maxValue--;
                break;
        }
        super.setPosition((short)xPos, (short)yPos);
    }

    public void setValue(int value) {
        this.value = value;
        updateDigits();
    }

    public int getValue() {
        return this.value;
    }

    public int getMaxValue() {
        return this.maxValue;
    }

    /**
     * Frame numbers are digit+1, most significant first from slot 1, with frame 12 in slot 0 for a
     * minus: 42 gives 0,5,3 and -7 gives 12,8.
     */
    private void updateDigits() {
        int number = this.value;
        if (number < 0) {
            number = -number;
            this.digits[0] = 12;
        } else {
            this.digits[0] = 0;
        }
        int len = countDigits(number);
        int i = len;
        while (i >= 1) {
            this.digits[i] = 1 + (number % 10);
            number /= 10;
             i--;
        }
        i=len+1;
        while (i < this.digitCount) {
            this.digits[i] = 0;
            i++;
        }
    }

    private int countDigits(int number) {
        int len = 0;
        if (number < 0) {
            number = -number;
            len++;
        }
        do {
            number /= 10;
            len++;
        } while (number != 0);
        return len;
    }

    public void draw() {
        int digit = 0;
        short originalX = this.xPos;
        int digits = this.digitCount;
        if (this.mode != 2) {
            // countDigits counts the sign of a negative value, so drawing starts at slot 0; a
            // non-negative value starts at slot 1 and skips the empty sign slot.
            digits = countDigits(this.value);
            if (this.digits[0] == 0) {
                digit = 1;
            }
        }
        if (this.mode == 1) {
            // Moves the start left so the last digit lands on the stored x: 3 digits with spacing
            // 6 start 12 pixels left.
            this.xPos = (short)(originalX - ((digits - 1) * this.spacing));
        }
        do {
            super.setFrame(this.digits[digit]);
            super.renderFrame(false);
            this.xPos += this.spacing;
            digit++;
            digits--;
        } while (digits != 0);
        this.xPos = originalX;
    }
}
