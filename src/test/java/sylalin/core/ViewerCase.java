/*
 * Gives each test a new Harness in h before it runs and closes it afterwards, so no case sees
 * another's scene.
 */
package sylalin.core;

import org.junit.After;
import org.junit.Before;

/**
 * A test with the viewer open in the launcher for each case.
 */
public abstract class ViewerCase {
    protected Harness h;

    @Before
    public void open() throws Exception {
	h = new Harness();
    }

    @After
    public void close() {
	h.close();
    }
}
