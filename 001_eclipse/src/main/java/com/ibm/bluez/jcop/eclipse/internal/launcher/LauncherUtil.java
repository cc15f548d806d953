/*
 * Resolves the card target and card type chosen in a launch configuration. getTarget builds a
 * TargetSetting, which reads the target root node and sorts it into simulation, reader,
 * unavailable simulation, unavailable reader or neither. Simulations are resolved through
 * SimulationManager and readers through ReaderManager. getCardType maps a stored card type id to a
 * registered CardType, or builds a CustomCardType from single values that fall back to a default
 * type.
 */
package com.ibm.bluez.jcop.eclipse.internal.launcher;

import com.ibm.bluez.jcop.eclipse.core.IAID;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.core.AID;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;
import com.ibm.bluez.jcop.eclipse.launcher.IReader;
import com.ibm.bluez.jcop.eclipse.launcher.ISimulation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class LauncherUtil {
	public static class TargetSetting {

		public static final int TYPE_SIMUL = 1;
		public static final int TYPE_READER = 2;
		public static final int TYPE_NEITHER = 3;
		public static final int TYPE_SIMUL_NA = 4;
		public static final int TYPE_READER_NA = 5;
		
		/**
		 * type is set to one of the TYPE_ constants on every path; reader is set only for
		 * TYPE_READER, simulation only in the simulation branch, and cardtype only for a working
		 * simulation or for any reader entry.
		 */
		private final int type;
		private ISimulation simulation;
		private IReader reader;
		private CardType cardtype;
		
		private TargetSetting(ILaunchConfiguration config) {
			ConfigurationNode root = ConfigurationNode.create(config, LCC.ROOT_TARGET);
			if (root != null) {
				String s;
				// A simulation entry wins when both keys are present, since the reader key is read
				// only when the simulation key is absent.
				if ((s = root.getValue(LCC.KEY_SIMUL)) != null) {
					SimulationExt se;
					// simulation
					if ((se = SimulationManager.getSimulExt(s)) != null) {
						// t is a local, so the final field type is assigned exactly once whether
						// or not getSimulation or getCardType throws.
						int t = TYPE_SIMUL;
						try {
							simulation = se.getSimulation();
							cardtype = simulation.getCardType();
						}
						catch (CoreException e) {
							JCPlugin.log(e);
							t = TYPE_SIMUL_NA;
						}
						type = t;
					}
					else
						// simulation not available
						type = TYPE_SIMUL_NA;
				}
				else if ((s = root.getValue(LCC.KEY_READER)) != null) {
					IReader rd;
					if ((rd = ReaderManager.getReader(s)) != null) { // reader
						reader = rd;
						type = TYPE_READER;
					}
					else
						// reader not available
						type = TYPE_READER_NA;
					// For reader targets the card type comes from the node's own settings, falling
					// back to CardTypeManager's default, and it is set even when the reader is
					// unavailable; simulation targets take it from the simulation instead.
					cardtype = LauncherUtil.getCardType(root, CardTypeManager.getDefault());
				}
				else
					type = TYPE_NEITHER;
			}
			else
				type = TYPE_NEITHER;
		}
		
		public CardType getCardtype() {
			return cardtype;
		}
		
		public IReader getReader() {
			return reader;
		}
		
		public ISimulation getSimulation() {
			return simulation;
		}
		
		public int getType() {
			return type;
		}
	}

	public static TargetSetting getTarget(ILaunchConfiguration config) {
		return new TargetSetting(config);
	}
	
	/**
	 * An absent id or an id unknown to CardTypeManager gives defType; only the custom id builds a
	 * new CustomCardType.
	 */
	public static CardType getCardType(ConfigurationNode node, CardType defType) {
		String id = node.getValue(LCC.KEY_CARDTYPE);
		if (id != null) {
			if ("com.ibm.bluez.jcop.eclipse.cardtypes.custom".equals(id)) {
				IAID cmaid, sdaid;
				String cmplugin;
				int scp, lvl, iuset, maxblocksize;
				List keys;
				String s;

				// Each custom field falls back on its own: a missing card manager AID or plugin
				// comes from defType, while a missing security domain AID stays null.
				if ((s = node.getValue(LCC.KEY_CMAID)) == null)
					cmaid = defType.getCardMangagerAID();
				else
					cmaid = new AID(s);
				if ((s = node.getValue(LCC.KEY_SDAID)) == null)
					sdaid = null;
				else
					sdaid = new AID(s);
				if ((s = node.getValue(LCC.KEY_CMPLUGIN)) == null)
					cmplugin = defType.getCardManagerClass();
				else
					cmplugin = s;
				
				scp = CardType.scpNumber(node.getValue(LCC.KEY_SCP));
				lvl = CardType.lvlNumber(node.getValue(LCC.KEY_SECLEVEL));
				iuset = Helpers.strToNum(node.getValue(LCC.KEY_IUSET), 0, 255, 0xff);
				maxblocksize = Helpers.strToNum(node.getValue(LCC.KEY_MAXBLOCKSIZE), 0, 255, 250);
				
				// card manager keys
				ConfigurationNode kn;
				// A fresh list every time, left empty when there is no key child node, so
				// CustomCardType never gets a null key list.
				keys = new ArrayList();
				if ((kn = node.getChild(LCC.NODE_CMKEYS)) != null)
					kn.getAllValues(keys);
				return new CustomCardType(cmaid, sdaid, cmplugin, scp, lvl, keys, iuset, maxblocksize);
			}
			else {
				CardType ct;
				if ((ct = CardTypeManager.getCardType(id)) != null)
					return ct;
			}
		}
		return defType;
	}
}
