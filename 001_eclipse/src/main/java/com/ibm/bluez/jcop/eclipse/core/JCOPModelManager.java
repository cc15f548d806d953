/*
 * Gives static access to one shared JCOP model over the workspace's Java model. The model is built
 * on the first getModel call, and project lookups go through it.
 */
package com.ibm.bluez.jcop.eclipse.core;

import com.ibm.bluez.jcop.eclipse.internal.core.JCOPModel;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

public class JCOPModelManager {
    private static IJCOPModel model;

    public static IJCOPModel getModel() {
        if (model == null)
            model = new JCOPModel(JavaCore.create(ResourcesPlugin.getWorkspace().getRoot()));

        return model;
    }

    public static IJCOPProject getProject (IJavaProject prj) {
        // Relies on the model's find mapping a Java project to a project element.
        return (IJCOPProject) getModel().find(prj);
      }
}
