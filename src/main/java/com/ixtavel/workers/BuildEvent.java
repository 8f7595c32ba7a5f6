/*
 * Events of a build area, posted on the Forge bus: the build is finished, or its status changed.
 */
package com.ixtavel.workers;

import com.ixtavel.workers.entities.workarea.BuildArea;

import net.minecraftforge.eventbus.api.Event;

/**
 * Being abstract, it is never posted itself. A listener on BuildEvent receives Finished and
 * StatusChanged alike, while a listener on a nested class receives only that kind.
 */
public abstract class BuildEvent extends Event {

    private final BuildArea buildArea;

    protected BuildEvent(BuildArea buildArea) {
        this.buildArea = buildArea;
    }

    public BuildArea getBuildArea() {
        return buildArea;
    }

    public static class Finished extends BuildEvent {
        public Finished(BuildArea buildArea) {
            super(buildArea);
        }
    }

    public static class StatusChanged extends BuildEvent {
        /**
         * Holds only the status after the change. The event does not carry the status the area had
         * before.
         */
        private final BuildArea.BuildStatus newStatus;

        public StatusChanged(BuildArea buildArea, BuildArea.BuildStatus newStatus) {
            super(buildArea);
            this.newStatus = newStatus;
        }

        public BuildArea.BuildStatus getNewStatus() {
            return newStatus;
        }
    }
}
