/*
 * Declares a single callback that receives an InputStream to read.
 */
package jalveno.scan;

import java.io.InputStream;

public interface StreamConsumer {
    public void consume(InputStream is);
}
