// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.std;

public interface StdQTConstants {
    int nextTimeMediaSample = 1;
    int nextTimeStep = 16;
    int nextTimeEdgeOK = 0x4000;
    /** Component type of decompressors ('imdc'). */
    int decompressor = 0x696D6463;
}
