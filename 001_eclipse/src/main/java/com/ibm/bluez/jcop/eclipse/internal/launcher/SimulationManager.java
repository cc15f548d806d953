/*
 * Looks up simulation contributions by passing the simulations extension point, its element name
 * and SimulationExt as the type to ExtensionObjectFactory, either for all entries or for one id.
 */
package com.ibm.bluez.jcop.eclipse.internal.launcher;

import com.ibm.bluez.jcop.eclipse.internal.extensions.ExtensionObjectFactory;

public class SimulationManager {

	public static final SimulationExt[] getSimulExts() {
		return (SimulationExt[])ExtensionObjectFactory.getExtensions(SimulationExt.EXPOINT_SIMULATIONS, SimulationExt.ELEMENT_SIMULATION, SimulationExt.class, SimulationExt.class);
	}

	public static final SimulationExt getSimulExt(String id) {
		return (SimulationExt)ExtensionObjectFactory.getExtension(SimulationExt.EXPOINT_SIMULATIONS, SimulationExt.ELEMENT_SIMULATION, id, SimulationExt.class, SimulationExt.class);
	}
}
