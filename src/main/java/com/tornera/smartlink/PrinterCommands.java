package com.tornera.smartlink;

/** ESC/POS command bytes sent to receipt printers. */
public class PrinterCommands {
    /** ESC @: reset the printer. */
    public static final byte[] INIT = {0x1B, 0x40};
    /** GS V A n: feed and cut the paper. */
    public static final byte[] PAPER_CUT = {0x1D, 0x56, 0x41, 0x10};
}
