/*
 * Creates classpath containers for card configurations when JDT asks to resolve a container path.
 * A path counts only if it has exactly two segments with the fixed container id first. The second
 * segment names either a registered configuration or, when it starts with the custom id, a list of
 * API ids separated by ';'. getConfig maps the path to a CardConfiguration, and initialize binds a
 * CardConfigurationContainer for it to the requesting project.
 */
package com.ibm.bluez.jcop.eclipse.internal.builder;

import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * A CardConfigurationContainerInitializer undertakes initializing
 * CardConfigurationContainers, creating them as needed.
 * 
 */
public class CardConfigurationContainerInitializer extends
		ClasspathContainerInitializer {
    

	 /** (non-Javadoc)
     * @see org.eclipse.jdt.core.ClasspathContainerInitializer#initialize(org.eclipse.core.runtime.IPath, org.eclipse.jdt.core.IJavaProject)
     */
    public void initialize(IPath containerPath, IJavaProject project)
            throws CoreException {
        if (isCardConfigurationContainer(containerPath)) {
            CardConfiguration config = getConfig(containerPath);
            // An unknown configuration id leaves the container unset for this project rather than
            // raising an error.
            if (config != null) {
                // Binds one container to one project; the null argument means no progress monitor
                // is passed.
                JavaCore.setClasspathContainer(containerPath,
                    new IJavaProject[] { project },
                    new IClasspathContainer[] { new CardConfigurationContainer(config) },
                    null);

            }
        }
    }


    /**
     * Indicates if given path represents a card config container.
     * 
     * @param path
     * @return
     */
    public static boolean isCardConfigurationContainer(IPath path) {
        // Exactly two segments are required, so a one-segment path such as getDefaultPath() is
        // rejected, and so is any deeper path.
        if (path != null && path.segmentCount() == 2) {
            String id = path.segment(0);
            if ("com.ibm.bluez.jcop.eclipse.containers.cardconfig".equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the default path for the card configuration container.
     * 
     * @return
     */
    public static IPath getDefaultPath() {
        return new Path("com.ibm.bluez.jcop.eclipse.containers.cardconfig");
    }

    /**
     * Gets the card configuration for given path.
     * 
     * @param containerPath
     * @return
     */
    public static CardConfiguration getConfig(IPath containerPath) {
        if (isCardConfigurationContainer(containerPath)) {
            String id = containerPath.segment(1);
            // In the custom form the API ids follow the custom marker. For example, the pieces
            // [custom marker, a, b] give apis [a, b], and with no ids after the marker apis is
            // empty.
            String[] subsegments = Helpers.split(id, ';');
            if ("com.ibm.bluez.jcop.eclipse.cardconfigs.custom".equals(subsegments[0])) {
                String[] apis = new String[subsegments.length - 1];
                System.arraycopy(subsegments, 1, apis, 0, apis.length);
                CardConfiguration customConfig = new CustomCardConfiguration(apis);
                return customConfig;
            } else {
                // Otherwise the first piece is looked up as the id of a registered configuration.
                return CardConfigManager.getCardConfig(subsegments[0]);
           }
        }

        return null;
    }
}
