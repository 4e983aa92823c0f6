/*
 * Stand-in for javax.microedition.util.ContextHolder, a library class that no package registry
 * serves. Written from its callers (PagedResourceLoader): the called member only.
 */
package javax.microedition.util;

import java.io.InputStream;

public final class ContextHolder {

    private ContextHolder() {
    }

    /**
     * The class-path resource name, as Class.getResourceAsStream finds it ("/x" from the root,
     * "x" beside the class), else from the thread's context class loader; null if there is none.
     */
    public static InputStream getResourceAsStream(Class c, String name) {
        if (name == null) {
            return null;
        }
        InputStream in = null;
        if (c != null) {
            in = c.getResourceAsStream(name);
        }
        if (in == null) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader != null) {
                in = loader.getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
            }
        }
        return in;
    }
}
