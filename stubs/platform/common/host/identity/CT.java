/*
 * Stand-in for the host platform's CT parameter, which no registry serves: its version is the
 * version of this stand-in's parameter format.
 */
package platform.common.host.identity;

public class CT {
    public String getVersion() {
        return "1";
    }
}
