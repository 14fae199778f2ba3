// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** An event about a vehicle. */
public abstract class VehicleEvent extends Event {

    protected VehicleEvent(Vehicle vehicle) {
        super();
        this.vehicle = vehicle;
    }

    protected Vehicle vehicle;

    public final Vehicle getVehicle() { return vehicle; }
}
