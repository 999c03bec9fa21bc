package sylalin.core;

class SplineBasis {

    
    /**
     * Work arrays start at 100 entries, grow in computeBasis when needed, and never shrink.
     */
    protected int size = 100;
   
    protected double leftDist[] = new double[size];
    protected double rightDist[] = new double[size];
    
    private int order;
	private float[] knots;
    
    /**
     * Fills b[0..l] with the l+1 nonzero basis values of degree l on span i, using the triangular
     * recurrence. b needs l+1 entries, and u must have entries i-l+1 to i+l.
     */
    void computeBasis(int i, double t, int l, float[] u, double[] b) {
		
		double temp = 0.0;
		double saved = 0.0;
		// grow the work arrays if the support is larger 
		int supportSize = l + 2;
		// The loop uses indices 1..l, and l+2 slots cover that.
		if (supportSize > size) {
			size = supportSize;
	    	this.leftDist = new double[supportSize]; 
			this.rightDist = new double[supportSize]; 
		}
		int m = 0;
		double[] left = leftDist;
		double[] right = rightDist;

		b[m] = 1.0f;
	
		for (int j = 1; j <= l; j++) {
			
			right [j] = t - (u[i+1-j]   );
			left  [j] = (u[i+j]   ) - t;
			saved     = 0.0f;
			
			for (int k2 = 0; k2 < j; k2++) {
				
				temp = b[k2] / (left[k2+1] + right[j-k2]);
				b[k2] = saved + left[k2+1] * temp;
				saved = right[j-k2] * temp;
			}
			b[j] = saved;
		}
	}

/**
* Set the order.
*/
public void setOrder(int _order) {
    order = _order;
}

/**
* Find the knot span.
* @param t The evaluation value.
* @return The knot span.
*/
protected int findSpan(double t) {
    return findKnotSpan(knots.length - order, order - 1, t, knots);
}

/**
* Find the knot span by binary search.
* @param t The evaluation value.
* @return The knot span.
*/
	public static int findKnotSpan(int n, int p, double t, float[] knots) {

		// Out-of-range values clamp: t at or past knots[n+1] gives n, and t below knots[p] gives
		// p-1. Example: knots {0,0,0,1,2,2,2} with p=2, n=3 and t=1.5 returns 3.
		if(t>=knots[n+1]) return n;
		if(t<knots[p]) return p-1;
		
		int low  = p;
		int high = n+1;
		int mid = (low+high)/2;

		while(t<knots[mid] || t>=knots[mid+1]) {
			if(t<knots[mid]) high=mid; 
			else low = mid;
			mid=(low+high)/2;
		}

		return mid;
	}

/**
* Set the knots.
*/
public void setKnots(float _knots[]) {
    knots = _knots;
}


/**
* Evaluate the knot basis.
* @param knotSpan The knot span.
* @param t The evaluation value.
* @param basisUU The basis.
* @return The knot span.
*/
protected int evaluateBasis(int knotSpan, double t, double[] basisUU) {

	// handle exceptional cases
    if (knotSpan < order - 1) {
		// A span below order-1 yields basis {1,0,...}, and the span is clamped to order-1. basisUU
		// must hold order entries.
		for (int i = 0; i < order; i++) {
            basisUU[i] = 0.0f;
        }
		basisUU[0] = 1.0f;
		knotSpan = order-1;
		return knotSpan;
    } else if (knotSpan >= knots.length - order) {
		// A span at or past the top yields 1 in the last slot, and the span is set to
		// knots.length-order-1.
		for (int i = 0; i < order; i++) {
            basisUU[i] = 0.0f;
        }
		basisUU[order-1] = 1.0f;
		knotSpan = knots.length-order-1;
		return knotSpan;
    }

	// compute the basis normally
	computeBasis(knotSpan, t, order-1, knots, basisUU);
    return knotSpan;
}

}
