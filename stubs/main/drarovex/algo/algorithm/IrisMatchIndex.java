// Stand-in for the native iris algorithm's match result (drarovex.algo.algorithm).
package drarovex.algo.algorithm;

public class IrisMatchIndex {
    public int matchIndex = -1;
    public int matchScore;
}
