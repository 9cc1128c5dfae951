// Stand-in for the native iris algorithm's enrolment batch (drarovex.algo.algorithm).
package drarovex.algo.algorithm;

public class JIrisImageInfoArray {
    public IrisImageInfo[] IrisImageInfoArray = new IrisImageInfo[4];
    public int count;
}
