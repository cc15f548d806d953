// Stand-in for the Java Card API's own java.rmi.Remote (stubs/, not the real API): the card API jar the
// plug-in ships (jcardsim) holds javacard.* only, so applet projects, whose card-configuration
// classpath container replaces the JRE, find java.lang, java.io and java.rmi here. Compile-time
// classes only (they never run): what jcardsim's classes and the applet templates name.
package java.rmi;

public interface Remote {
}
