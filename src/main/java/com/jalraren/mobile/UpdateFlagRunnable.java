/*
 * Visits a container whose zone index lies in 0 to MAX_ZONES - 1. If the container's style has bit
 * 0x20 set, it calls updateVisibility with flag 32 (the same bit). It passes true only when that
 * zone has a bound input and is powered.
 */
package com.jalraren.mobile;

import app.device.NodeStyle;
import app.layout.Container;
import app.logging.ZoneManager;

public final class UpdateFlagRunnable extends Container.ContainerVisitor {

        @Override
        public final void run() {
            // Negative or out-of-range zones are skipped, which keeps the zones array access in
            // bounds.
            if ((this.container.zone >= 0) &&
                    (this.container.zone < ZoneManager.MAX_ZONES)) {
                Container node = this.container;
                NodeStyle styleNode = node.attributes;
                if ((styleNode != null) && ((styleNode.visibilityFlags & 0x20) != 0)) {
                    ZoneManager.Zone state = ZoneManager.getInstance().zones[this.container.zone];
                    Container.updateVisibility(this.container, 32, state.boundInput != null && state.powered, false);
                }
            }
        }
    }
