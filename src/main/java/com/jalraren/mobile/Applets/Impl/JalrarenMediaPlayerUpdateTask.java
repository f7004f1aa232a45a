/*
 * Visits a Container and, for containers in the player's zone, updates visibility bit 64. It is
 * skipped when the container has no attributes or lacks both visibility bits 0x8000 and 0x20. The
 * flag passed on becomes true in these cases: no connection, a failed output gate, an invalid
 * source, or a valid source with mode -1 and either both low state bits clear or firstVisible2
 * above zero. It reads player state and writes nothing to the player.
 */
package com.jalraren.mobile.Applets.Impl;

import app.device.NodeStyle;
import app.layout.Container;
import app.logging.AppRuntime;
import app.logging.ListenerRegistry;
import app.logging.ZoneManager;

public final class JalrarenMediaPlayerUpdateTask extends Container.ContainerVisitor {
	public final JalrarenMediaPlayer player;

	@Override
	public final void run() {
		JalrarenMediaPlayer player = this.player;
		Container c = this.container;
		NodeStyle attributes = c.attributes;
		boolean flag = false;
		boolean inZone;
		if (attributes != null && (attributes.visibilityFlags & 0x8020) != 0) {
			// A container in a different zone still counts when the zone set at the player's index
			// is active and contains that container's zone.
			if (c.getZone() != player.state.index) {
				ZoneManager.ZoneSet zs = ZoneManager.getInstance().zoneSetAt(player.state.index);
				inZone = zs != null && zs.active && zs.findZone(c.getZone()) != null;
			} else {
				inZone = true;
			}
		} else {
			inZone = false;
		}
		if (inZone) {
			// With audio output, ListenerRegistry must be enabled. Without audio output,
			// AppRuntime must be enabled. Failing either gate, or having no connection, sets the
			// flag.
			if (player.connection != null
					&& (player.state.hasAudioOutput() || AppRuntime.getInstance().enabled)
					&& (!player.state.hasAudioOutput() || ListenerRegistry.getInstance().enabled)) {
				if (player.isValidSource(player.state.index, false)) {
					// Here false is passed as the second argument, unlike the touch listener's
					// call.
					if (player.state.mode == -1
							&& ((player.stateFlags2 & 1) == 0 && (player.stateFlags & 1) == 0
								|| player.firstVisible2 > 0)) {
						flag = true;
					}
				} else {
					flag = true;
				}
			} else {
				flag = true;
			}
			// This is reached only when the container is in the zone, so containers outside it
			// keep their current visibility.
			Container.updateVisibility(c, 64, flag, true);
		}
	}

	public JalrarenMediaPlayerUpdateTask(JalrarenMediaPlayer player) {
		this.player = player;
	}
}
