/*
 * Holds the parsed components of a CAP file, one field for each standard component type, plus a
 * map of custom components keyed by AID. Only subclasses can fill it, through the protected
 * setters and addCustomComponent. Callers read it through the public getters. Every getter returns
 * null for a component that was never set, so callers must handle a CAP file that lacks optional
 * parts. The class keeps no checks of its own: a setter simply replaces any earlier value.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public abstract class CapFile {
    private HeaderComponent headerComponent;
    private DirectoryComponent directoryComponent;
    private AppletComponent appletComponent;
    private ImportComponent importComponent;
    private ConstantPoolComponent constantPoolComponent;
    private ClassComponent classComponent;
    private MethodComponent methodComponent;
    private StaticFieldComponent staticFieldComponent;
    private ReferenceLocationComponent referenceLocationComponent;
    private ExportComponent exportComponent;
    private DescriptorComponent descriptorComponent;
    private DebugComponent debugComponent;
    /**
     * Arrays::compare orders the keys by their contents, so a new array with the same bytes finds
     * the entry. Arrays of different lengths never compare equal, even when one is a prefix of the
     * other.
     */
    private Map customComponents = new TreeMap<byte[], Object>(Arrays::compare);

    public CapFile() {
    }

    public AppletComponent getAppletComponent() {
        return appletComponent;
    }

    public ClassComponent getClassComponent() {
        return classComponent;
    }

    public ConstantPoolComponent getConstantPoolComponent() {
        return constantPoolComponent;
    }

    public DebugComponent getDebugComponent() {
        return debugComponent;
    }

    public DescriptorComponent getDescriptorComponent() {
        return descriptorComponent;
    }

    public DirectoryComponent getDirectoryComponent() {
        return directoryComponent;
    }

    public ExportComponent getExportComponent() {
        return exportComponent;
    }

    public HeaderComponent getHeaderComponent() {
        return headerComponent;
    }

    public ImportComponent getImportComponent() {
        return importComponent;
    }

    public MethodComponent getMethodComponent() {
        return methodComponent;
    }

    public ReferenceLocationComponent getReferenceLocationComponent() {
        return referenceLocationComponent;
    }

    public StaticFieldComponent getStaticFieldComponent() {
        return staticFieldComponent;
    }

    /**
     * The map keys are AIDs, compared by their bytes.
     */
    public Object getCustomComponent(byte[] aid) {
	// Returns null when no component was added under an AID with these bytes. The raw map gives
	// back Object, so callers must cast.
	return customComponents.get(aid);
    }

    protected void setAppletComponent(AppletComponent appletComponent) {
        this.appletComponent = appletComponent;
    }

    protected void setClassComponent(ClassComponent classComponent) {
        this.classComponent = classComponent;
    }

    protected void setConstantPoolComponent(ConstantPoolComponent constantPoolComponent) {
        this.constantPoolComponent = constantPoolComponent;
    }

    protected void setDebugComponent(DebugComponent debugComponent) {
        this.debugComponent = debugComponent;
    }

    protected void setDescriptorComponent(DescriptorComponent descriptorComponent) {
        this.descriptorComponent = descriptorComponent;
    }

    protected void setDirectoryComponent(DirectoryComponent directoryComponent) {
        this.directoryComponent = directoryComponent;
    }

    protected void setExportComponent(ExportComponent exportComponent) {
        this.exportComponent = exportComponent;
    }

    protected void setHeaderComponent(HeaderComponent headerComponent) {
        this.headerComponent = headerComponent;
    }

    protected void setImportComponent(ImportComponent importComponent) {
        this.importComponent = importComponent;
    }

    protected void setMethodComponent(MethodComponent methodComponent) {
        this.methodComponent = methodComponent;
    }

    protected void setReferenceLocationComponent(ReferenceLocationComponent referenceLocationComponent) {
        this.referenceLocationComponent = referenceLocationComponent;
    }

    protected void setStaticFieldComponent(StaticFieldComponent staticFieldComponent) {
        this.staticFieldComponent = staticFieldComponent;
    }

    protected void addCustomComponent(byte[] aid, Object component) {
	// The array is stored as given, not copied, so it must not be changed after it is added, or
	// the tree order breaks. Adding equal bytes again replaces the earlier component.
	customComponents.put(aid, component);
    }
}
