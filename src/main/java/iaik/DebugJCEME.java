package iaik;

/**
 * Debugging switches for the JCE ME package.
 * Indicates if debugging or assertions should be included in the source code, and if
 * a commercial or an evaluation version is generated.
 *
 */

public class DebugJCEME {
    /**
     * If true, assertion checks are included in the source.
     */
    public final static boolean DEBUG = false;

    /**
     * These are compile-time constants, so other classes inline their values; after changing one,
     * classes that read it must be recompiled.
     */
    public final static boolean COMMERCIAL_VERSION = true;

    public final static boolean INCLUDE_DEBUG_STRINGS = false;

    /** Internal switch for the ME version.
     */
    public final static boolean mode = false;

    /**
     * Holds only constants, so the private constructor keeps it from being instantiated.
     */
    private DebugJCEME() { }

}
