/*
 * Holds the settings of a binary mask as plain mutable fields: a mask written as a hex string, a
 * permutation kind with its shift count and direction, and the operand that combines it; nothing
 * here parses the hex text or applies the mask.
 */
package biz.c24.io.api.data;

public class BinaryMask {
    private String hexMask;
    private PermutationEnum permutation;
    private int numberOfShifts;
    /**
     * Every constructor ends in the five-argument one, so this initial true is always overwritten;
     * masks built with one to three arguments get shiftLeft false, zero shifts and AND.
     */
    private boolean shiftLeft = true;
    private OperandEnum operand;

    public BinaryMask(String hexMask) {
        this(hexMask, PermutationEnum.NO_PERMUTATION);
    }

    public BinaryMask(String hexMask, PermutationEnum permutation) {
        this(hexMask, permutation, 0);
    }

    public BinaryMask(String hexMask, PermutationEnum permutation, int numberOfShifts) {
        this(hexMask, permutation, numberOfShifts, false, OperandEnum.AND);
    }

    public BinaryMask(String hexMask, PermutationEnum permutation, int numberOfShifts, boolean shiftLeft, OperandEnum operand)
    {
        this.hexMask = hexMask;
        this.permutation = permutation;
        this.numberOfShifts = numberOfShifts;
        this.shiftLeft = shiftLeft;
        this.operand = operand;
    }

    public String getHexMask() {
        return hexMask;
    }

    public void setHexMask(String hexMask) {
        this.hexMask = hexMask;
    }

    public PermutationEnum getPermutation() {
        return permutation;
    }

    public void setPermutation(PermutationEnum permutation) {
        this.permutation = permutation;
    }

    public int getNumberOfShifts() {
        return numberOfShifts;
    }

    public void setNumberOfShifts(int numberOfShifts) {
        this.numberOfShifts = numberOfShifts;
    }


    public boolean isShiftLeft() {
        return shiftLeft;
    }

    public void setShiftLeft(boolean shiftLeft) {
        this.shiftLeft = shiftLeft;
    }

    public OperandEnum getOperand() {
        return operand;
    }

    public void setOperand(OperandEnum operand) {
        this.operand = operand;
    }

    /**
     * Each constant is one shared instance, so a setValue call changes its display text for every
     * mask that refers to it.
     */
    public static enum PermutationEnum {
        NO_PERMUTATION("No"), SHIFT("Shift"), ROTATION("Rotation");

        private String value;

        PermutationEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }


    /**
     * Each constant carries its Java operator symbol, e.g. XOR holds "^"; as with PermutationEnum,
     * setOperand changes that symbol for every user of the constant.
     */
    public static enum OperandEnum {
        AND("&"), OR("|"), XOR("^");

        private String operand;

        OperandEnum(String operand) {
            this.operand = operand;
        }

        public String getOperand() {
            return operand;
        }

        public void setOperand(String operand) {
            this.operand = operand;
        }
    }
}
