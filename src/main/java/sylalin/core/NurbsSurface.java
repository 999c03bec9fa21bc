/*
 * Builds a smooth NURBS surface as an indexed triangle mesh with optional texture coordinates.
 * Edits to the spline fields or doTextureCoords only mark the node dirty; the next update
 * validates the inputs, and rebuild then configures the two SplineBasis objects and runs
 * tessellate. Tessellate samples evaluate over a regular (u, v) grid, writes the inherited coord
 * points and coordIndex triangles and, when requested, matching texCoord points and texCoordIndex.
 * The dirty flag, bases, degrees and basis scratch buffers are shared state, so evaluate relies on
 * rebuild having run first.
 */
package sylalin.core;

/**
 * An NURBS surface.
 */
public class NurbsSurface extends IndexedFaceSet implements FieldObserver
{


    /** Dimension of control point net on the U (S) direction. */
    public final IntField       uDimension      = new IntField( this, "uDimension", 27, 0 );
    /** Dimension of control point net on the V (T) direction. */
    public final IntField       vDimension      = new IntField( this, "vDimension", 27, 0 );
    /** Knot vector on the U (S) direction. */
    public final FloatArrayField uKnot          = new FloatArrayField( this, "uKnot", 0, null );
    /** Knot vector on the V (T) direction. */
    public final FloatArrayField vKnot          = new FloatArrayField( this, "vKnot", 0, null );
    /** Order on the U (S) direction. */
    public final IntField       uOrder          = new IntField( this, "uOrder", 0, 3 );
    /** Order on the V (T) direction. */
    public final IntField       vOrder          = new IntField( this, "vOrder", 0, 3 );
    /** Control points as x, y, z triples, indexed by u + v * uDimension. */
    public final FloatArrayField controlPoint   = new FloatArrayField( this, "controlPoint", 0, null );
    /** Weights of control points; used when there is one weight per control point. */
    public final FloatArrayField weight         = new FloatArrayField( this, "weight", 0, null );
    /** Evaluations per control point on the U (S) direction. */
    public final IntField       uTessellation   = new IntField( this, "uTessellation", 27, 3 );
    /** Evaluations per control point on the V (T) direction. */
    public final IntField       vTessellation   = new IntField( this, "vTessellation", 27, 3 );

    /** Whether texture coordinates are generated. */
    public final BooleanField doTextureCoords   = new BooleanField(  this, "doTextureCoords", 0, true );

   
    /**
     * Cleared only after a successful rebuild; while the inputs are invalid it stays true and
     * rebuild is attempted again on each update.
     */
    protected boolean           dirty           = true;

    /**
     * Spline bases per direction, given order and knots in rebuild and queried by evaluate.
     */
    protected SplineBasis       uBasis          = new SplineBasis();
    protected SplineBasis       vBasis          = new SplineBasis();
    /**
     * Order minus one; evaluate sums degree + 1 control points in each direction.
     */
    protected int               uDegree;
    protected int               vDegree;

    static final int            MAX_ORDER       = 100;
    /**
     * Scratch buffers filled by evaluateBasis and read by index 0..degree; every evaluate call
     * reuses them.
     */
    double                      uBasisValues[]  = new double[MAX_ORDER];
    double                      vBasisValues[]  = new double[MAX_ORDER];


    /**
     * Creates a new NURBS surface
     */
    public NurbsSurface()
    {
        // Each spline field and doTextureCoords reports its changes to onFieldChange so the mesh
        // can be regenerated lazily.
        uDimension.addFieldObserver( this, null );
        vDimension.addFieldObserver( this, null );
        uKnot.addFieldObserver( this, null );
        vKnot.addFieldObserver( this, null );
        uOrder.addFieldObserver( this, null );
        vOrder.addFieldObserver( this, null );
        controlPoint.addFieldObserver( this, null );
        weight.addFieldObserver( this, null );
        uTessellation.addFieldObserver( this, null );
        vTessellation.addFieldObserver( this, null );
        doTextureCoords.addFieldObserver( this, null );

        // 3.14 is just under pi radians, so under the usual crease-angle rule almost every edge
        // between neighbouring triangles is shaded smoothly.
        creaseAngle.setValue( 3.14f );
    }

    public @Override
    void onFieldChange( Field field, Object context )
    {
        // Changes to this class's own fields only mark the mesh dirty and return without reaching
        // the superclass; all other fields keep the inherited handling.
        if ( ( field == uDimension ) || ( field == vDimension ) || ( field == uKnot ) ||
            ( field == vKnot ) || ( field == uOrder ) || ( field == vOrder ) ||
            ( field == controlPoint ) || ( field == weight ) || ( field == uTessellation ) ||
            ( field == vTessellation ) || ( field == doTextureCoords ) )
        {
            dirty = true;
            return;
        }
        super.onFieldChange( field, context );
    }


    /** Evaluates the surface at (u, v) and stores the point in result. */
    boolean evaluate( double u, double v, float[] result )
    {
        // findSpan picks the knot span, and evaluateBasis's return value then becomes the last
        // control point index used in that direction.
        int uIndex = uBasis.findSpan( u );
        int vIndex = vBasis.findSpan( v );
        uIndex = uBasis.evaluateBasis( uIndex, u, uBasisValues );
        vIndex = vBasis.evaluateBasis( vIndex, v, vBasisValues );

        result[0] = 0f;
        result[1] = 0f;
        result[2] = 0f;

        float[] points = controlPoint.getValue();
        float[] weights = weight.getValue();

        // Only three floats per weight select the rational evaluation; any other weight count uses
        // the unweighted sum further down.
        if ( controlPoint.getLength() == 3 * weight.getLength() )
        {
            float sum = 0f;
            // For degree 2 and index 5, i covers 3, 4, 5 while ui covers 0, 1, 2, so every control
            // point lines up with its basis value.
            for ( int i = uIndex - uDegree, ui = 0; i <= uIndex; i++, ui++ )
            {
                for ( int j = vIndex - vDegree, vj = 0; j <= vIndex; j++, vj++ )
                {
                    // Row-major in u: uDimension 5, i = 3, j = 2 gives point 13, with x at float
                    // 39.
                    int cpIdx = i + j * uDimension.getValue();
                    cpIdx *= 3;
                    double value = uBasisValues[ui] * vBasisValues[vj] * weights[i + j * uDimension.getValue()];
                    result[0] += points[cpIdx] * value;
                    result[1] += points[cpIdx + 1] * value;
                    result[2] += points[cpIdx + 2] * value;
                    sum += value;
                }
            }

            // The weighted sum is divided by the total weighted basis to form the rational point;
            // a total of 1e-8 or less leaves the sum undivided.
            if ( sum > 1e-8 )
            {
                result[0] /= sum;
                result[1] /= sum;
                result[2] /= sum;
            }
            return true;
        }

        // Plain tensor-product B-spline sum without weights.
        for ( int i = uIndex - uDegree, ui = 0; i <= uIndex; i++, ui++ )
        {
            for ( int j = vIndex - vDegree, vj = 0; j <= vIndex; j++, vj++ )
            {
                int cpIdx = i + j * uDimension.getValue();
                cpIdx *= 3;
                double value = uBasisValues[ui] * vBasisValues[vj];
                result[0] += points[cpIdx] * value;
                result[1] += points[cpIdx + 1] * value;
                result[2] += points[cpIdx + 2] * value;
            }
        }
        return true;
    }

    protected void update( ShoutRenderer context )
    {
        if ( dirty )
        {
            // Dimensions below 2, missing or empty knots, orders below 2 or fewer than 3 *
            // uDimension * vDimension coordinates make update return before super.update, leaving
            // dirty set.
            if ( ( uDimension.getValue() < 2 ) ||
                 ( vDimension.getValue() < 2 ) ||
                 ( uKnot.getValue() == null ) ||
                 ( uKnot.getValue().length < 1 ) ||
                 ( vKnot.getValue() == null ) ||
                 ( vKnot.getValue().length < 1 ) ||
                 ( uOrder.getValue() < 2 ) ||
                 ( vOrder.getValue() < 2 ) ||
                 ( controlPoint.getValue() == null ) ||
                 ( controlPoint.getValue().length < 3 * uDimension.getValue() * vDimension.getValue() ) )
                return;

            // Runs before super.update so the superclass works with the newly generated mesh.
            rebuild();

            dirty = false;
        }
        super.update( context );
    }

    protected @Override
    void finalize() throws Throwable
    {
        // Unregisters from each field that the constructor observed, including doTextureCoords,
        // then continues with the superclass finalizer.
        uDimension.removeFieldObserver( this );
        vDimension.removeFieldObserver( this );
        uKnot.removeFieldObserver( this );
        vKnot.removeFieldObserver( this );
        uOrder.removeFieldObserver( this );
        vOrder.removeFieldObserver( this );
        controlPoint.removeFieldObserver( this );
        weight.removeFieldObserver( this );
        uTessellation.removeFieldObserver( this );
        vTessellation.removeFieldObserver( this );
        doTextureCoords.removeFieldObserver( this );
        super.finalize();
    }

    protected void tessellate()
    {
        // At least two control points per direction are needed to form grid cells.
        if (( uDimension.getValue() <= 1 ) || ( vDimension.getValue() <= 1 ))
            return;

        // With uDimension 4 and uTessellation 3 there are 12 samples in u, 1/11 apart, from 0 to
        // about 1.
        int nu = uDimension.getValue() * uTessellation.getValue();
        int nv = vDimension.getValue() * vTessellation.getValue();

        double du = 1d / (nu-1);
        double dv = 1d / (nv-1);
        // Each grid cell becomes two triangles of four ints each; a 12 by 10 grid gives 198
        // triangles and 792 indices.
        int nFaces  = 2 * (nu-1) * (nv-1);
        int nPoints = nu * nv;

        // A Coordinate node is created only when none is attached; an existing point array is
        // reused when its length already fits.
        Coordinate coord = (Coordinate)this.coord.getValue();

        if ( coord == null )
        {
            coord = new Coordinate();
            coord.setViewer( getViewer() );
            this.coord.setValue( coord );
        }

        float dataPoints[] = coord.point.getValue();

        if ( ( dataPoints == null ) ||
            ( dataPoints.length != nPoints * 3 ) )
            dataPoints =  new float[nPoints * 3];

        int coordIndices[] = coordIndex.getValue();

        if ( ( coordIndices == null ) ||
            ( coordIndices.length != nFaces * 4 ) )
            coordIndices = new int[nFaces * 4];

        float texPoints[] = null;
        int texCoordIndices[] = null;
        TextureCoordinate texCoord = (TextureCoordinate) this.texCoord.getValue();

        // With texture coordinates on, a TextureCoordinate node is created if missing and arrays
        // of 2 floats per sample and 4 ints per triangle are prepared.
        if (doTextureCoords.getValue())
        {
            if ( texCoord == null )
            {
                texCoord = new TextureCoordinate();
                texCoord.setViewer( getViewer() );
                this.texCoord.setValue( texCoord );
            }

            texPoints = coord.point.getValue();

            if ( ( texPoints == null ) || ( texPoints.length != nPoints * 2 ) )
                texPoints =  new float[nPoints * 2];

            texCoordIndices = texCoordIndex.getValue();

            if ( ( texCoordIndices == null ) ||
                ( texCoordIndices.length != nFaces * 4 ) )
                texCoordIndices = new int[nFaces * 4];
        }
        else
        {
            // With texture coordinates off, both texture fields are cleared, each only when it
            // currently holds a value.
            if (this.texCoord.getValue() != null)
            {
                this.texCoord.setValue(null);
            }
            if (this.texCoordIndex.getValue() != null)
            {
                this.texCoordIndex.setValue(null);
            }
        }

        int dpIndex = 0;
        int ciIndex = 0;
        int texIndex = 0;
        int tiIndex = 0;
        
        float[] results = new float[3];

        // Rows step v and columns step u, so sample (j, i) has point index j + i * nu, the same
        // order dataPoints is filled in.
        float v = 0;
        for( int i = 0; i < nv; i++)
        {
            float u = 0;
            for ( int j = 0; j < nu; j++, u+=du)
            {
                evaluate( u, v, results);
                dataPoints[dpIndex++] = results[0];
                dataPoints[dpIndex++] = results[1];
                dataPoints[dpIndex++] = results[2];

                // Triangles are emitted from each cell's upper corner, so the first row and first
                // column add points only.
                if ( j != 0 && i != 0 )
                {
                    // First triangle: current, left and diagonal neighbour; second: current,
                    // diagonal and above, keeping the same winding for both.
                    coordIndices[ciIndex++] = j + i * nu;
                    coordIndices[ciIndex++] = j + i * nu - 1;
                    coordIndices[ciIndex++] = j + i * nu  - 1 - nu;
                    coordIndices[ciIndex++] = -1;

                    coordIndices[ciIndex++] = j + i * nu;
                    coordIndices[ciIndex++] = j + i * nu - 1 - nu;
                    coordIndices[ciIndex++] = j + i * nu - nu;
                    coordIndices[ciIndex++] = -1;
                }
                
                // Fill texture coordinates, if needed.
                if (doTextureCoords.getValue())
                {
                    // The texture coordinate is the sample's (u, 1 - v), so the first row, v = 0,
                    // maps to t = 1.
                    texPoints[texIndex++] = u;
                    texPoints[texIndex++] = 1f - v;

                    // Texture indices repeat the coordinate triangles exactly, because texture
                    // points are stored in the same sample order.
                    if ( j != 0 && i != 0 )
                    {
                        texCoordIndices[tiIndex++] = j + i * nu;
                        texCoordIndices[tiIndex++] = j + i * nu - 1;
                        texCoordIndices[tiIndex++] = j + i * nu  - 1 - nu;
                        texCoordIndices[tiIndex++] = -1;

                        texCoordIndices[tiIndex++] = j + i * nu;
                        texCoordIndices[tiIndex++] = j + i * nu - 1 - nu;
                        texCoordIndices[tiIndex++] = j + i * nu - nu;
                        texCoordIndices[tiIndex++] = -1;
                    }
                }
            }
            v+=dv;
        }
        // Arrays are stored back only after the loop finishes, so each field changes once per
        // tessellation.
        coord.point.setValue(dataPoints);
        coordIndex.setValue(coordIndices);

        // Texture fields are written only when texture generation is on, where texCoord and
        // texPoints were set above.
        if (doTextureCoords.getValue())
        {
            texCoord.point.setValue(texPoints);
            texCoordIndex.setValue(texCoordIndices);
        }
    }

    protected void rebuild()
    {
        // Order and knots must be in the bases, and the degrees set, before tessellate's evaluate
        // calls use them.
        uBasis.setOrder( uOrder.getValue() );
        uBasis.setKnots( uKnot.getValue() );
        vBasis.setOrder( vOrder.getValue() );
        vBasis.setKnots( vKnot.getValue() );
        uDegree = uOrder.getValue() - 1;
        vDegree = vOrder.getValue() - 1;
        tessellate();
    }
}
