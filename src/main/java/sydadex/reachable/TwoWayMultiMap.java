/*
 * Keeps two MultiMaps mirrored so pairs can be looked up from either side.
 */
package sydadex.reachable;

public class TwoWayMultiMap {
    private MultiMap  leftToRight;
    private MultiMap  rightToLeft;

    public TwoWayMultiMap(Object[]   leftExample,
		      Object[]   rightExample) {
	leftToRight = new MultiMap(leftExample, rightExample);
	rightToLeft = new MultiMap(rightExample, leftExample);
    }

    /**
     * Both directions are updated together, and clear empties both, which keeps the two maps
     * consistent.
     */
    public void addPair(Comparable left, Comparable right) {
	leftToRight.addPair(left,right);
	rightToLeft.addPair(right,left);
    }

    public MultiMap.ArrayPair getLeftToRight(Comparable left) {
	return(leftToRight.get(left));
    }

    public MultiMap.ArrayPair getRightToLeft(Comparable right) {
	return(rightToLeft.get(right));
    }

    public void clear() {
	leftToRight.clear();
	rightToLeft.clear();
    }
}
