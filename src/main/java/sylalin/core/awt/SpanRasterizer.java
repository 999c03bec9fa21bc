package sylalin.core.awt;

/**
 * The type of the software device's span fillers.
 */
public interface SpanRasterizer {
}
