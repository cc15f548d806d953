/*
 * Adds the JCOP builder to a project's build spec when the nature is configured, and removes it on
 * deconfigure. The project must be set via setProject first. The description is written back only
 * when the spec actually changes, so repeated configure or deconfigure calls do nothing.
 */
package com.ibm.bluez.jcop.eclipse.internal;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

public class JCOPNature implements IProjectNature {
    private IProject project;

    public JCOPNature() {
    }

    public void configure() throws CoreException {
        IProjectDescription desc = project.getDescription();
        // When the Java builder is absent, java_idx is -1, so the JCOP builder is inserted at
        // position 0.
        int java_idx = findBuilder("org.eclipse.jdt.core.javabuilder", desc);
        int jcop_idx = findBuilder(JCPlugin.BUILDER_ID, desc);
        // Example: for a spec of [javabuilder, other], java_idx is 0, and insertion at 1 gives
        // [javabuilder, jcop, other], so JCOP runs after the Java build.
        if (jcop_idx == -1) {
            insertBuilder(JCPlugin.BUILDER_ID, desc, java_idx+1);  
            project.setDescription(desc, null);
        }
    }

    public void deconfigure() throws CoreException {
        IProjectDescription desc = project.getDescription();
        int jcop_idx = findBuilder(JCPlugin.BUILDER_ID, desc);
        if (jcop_idx != -1) {
            removeBuilder(desc,jcop_idx);
            project.setDescription(desc, null);
        }
    }

    public IProject getProject() {
        return project;
    }

    public void setProject(IProject project) {
        this.project = project;
    }

    private int findBuilder (String id,IProjectDescription desc) {
        ICommand[] buildSpec = desc.getBuildSpec();
        for (int i = 0; i < buildSpec.length; i++) {
            if (id.equals(buildSpec[i].getBuilderName()))
                return i;
        }
        return -1;
    }

    /**
     * pos must lie between 0 and the spec length. Entries from pos onward shift one place right to
     * make room for the new command.
     */
    private void insertBuilder (String id, IProjectDescription desc, int pos) {
        ICommand[] oldSpec = desc.getBuildSpec();
        ICommand[] newSpec = new ICommand[oldSpec.length+1];
        System.arraycopy(oldSpec,0,newSpec,0,pos);
        newSpec[pos] = desc.newCommand();
        newSpec[pos].setBuilderName(id);
        System.arraycopy(oldSpec,pos,newSpec,pos+1,oldSpec.length-pos);
        desc.setBuildSpec(newSpec);
    }

    private void removeBuilder (IProjectDescription desc, int pos) {
        ICommand[] oldSpec = desc.getBuildSpec();
        ICommand[] newSpec = new ICommand[oldSpec.length-1];
        System.arraycopy(oldSpec,0,newSpec,0,pos);
        // Copies the entries after pos down by one, dropping the builder at pos.
        System.arraycopy(oldSpec,pos+1,newSpec,pos,newSpec.length - pos);
        desc.setBuildSpec(newSpec);
    }

    /**
     * A CoreException from hasNature is reported as not being a JCOP project instead of being
     * propagated.
     */
    public static boolean isJCOPProject (IProject project) {
        try {
            return project.hasNature(JCPlugin.NATURE_ID);
        } catch (CoreException e) {
            return false;
        }
    }
}
