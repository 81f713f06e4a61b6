package obnorix.SSH;

import java.util.Arrays;

import org.freepascal.rtl.TObject;

// The terminal a client asks for in pty-req: type, size in characters and pixels, and the
// encoded terminal modes (RFC 4254, section 8) by opcode.
public class TElTerminalInfo extends TObject {
    protected String FTerminalType = "";
    protected int FCols, FRows, FWidth, FHeight;
    // The value of each opcode 1..159 that the client sent; -1 where it sent none.
    protected final int[] FOpcodes = new int[160];

    public TElTerminalInfo() {
        clearOpcodes();
    }

    public void clearOpcodes() {
        Arrays.fill(FOpcodes, -1);
    }

    public void setOpcode(byte opcode, short value) {
        int op = opcode & 0xFF;
        if (op == 0 || op >= FOpcodes.length)
            throw new EElSSHError("Invalid terminal mode opcode");
        FOpcodes[op] = value & 0xFFFF;
    }

    public int getOpcode(byte opcode) {
        int op = opcode & 0xFF;
        return op < FOpcodes.length ? FOpcodes[op] : -1;
    }

    public String getTerminalType() {
        return FTerminalType;
    }

    public void setTerminalType(String value) {
        FTerminalType = value;
    }

    public int getCols() {
        return FCols;
    }

    public void setCols(int value) {
        FCols = value;
    }

    public int getRows() {
        return FRows;
    }

    public void setRows(int value) {
        FRows = value;
    }

    public int getWidth() {
        return FWidth;
    }

    public void setWidth(int value) {
        FWidth = value;
    }

    public int getHeight() {
        return FHeight;
    }

    public void setHeight(int value) {
        FHeight = value;
    }
}
