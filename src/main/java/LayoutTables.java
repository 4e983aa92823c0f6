/**
 * Constant tables built once by static initialiser methods: a move table of two eight-int rows
 * with unset slots left at 0, a dimension table of five identical pairs of 25, and two two-byte
 * probe-offset rows whose first byte is 20 and second byte is 0.
 */
public interface LayoutTables {

    int[][] moveTable = initMoveTable();

    static int[][] initMoveTable() {
        int[][] t = new int[2][];
        t[0] = new int[8];
        t[0][0] = -8;
        t[0][4] = 406;
        t[0][5] = 240;
        t[0][6] = 180;
        t[0][7] = 320;
        
        t[1] = new int[8];
        t[1][0] = 8;
        t[1][2] = 1;
        t[1][4] = 193;
        t[1][5] = 240;
        t[1][7] = 320;
        return t;
    }

    int[][] dimensionTable = initDimensionTable();

    static int[][] initDimensionTable() {
        int[][] d = new int[5][];
        d[0] = new int[]{25, 25};
        d[1] = new int[]{25, 25};
        d[2] = new int[]{25, 25};
        d[3] = new int[]{25, 25};
        d[4] = new int[]{25, 25};
        return d;
    }

    byte[][] probeOffsets = initProbeOffsets();

    static byte[][] initProbeOffsets() {
        byte[][] t = new byte[2][];
        t[0] = new byte[2];
        t[0][0] = 20;
        t[1] = new byte[2];
        t[1][0] = 20;
        return t;
    }
}
