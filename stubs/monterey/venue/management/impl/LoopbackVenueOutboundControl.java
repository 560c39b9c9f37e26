// Stand-in for the venue program and its broker, which are not part of this library (see README).
package monterey.venue.management.impl;

import monterey.venue.management.VenueInboundControl;
import monterey.venue.management.VenueOutboundControl;

/**
 * Outbound control that loops a venue's calls back into the given inbound control, so a venue runs
 * without an external controller. The stand-in venue makes no outbound calls.
 */
public class LoopbackVenueOutboundControl implements VenueOutboundControl {

    private final VenueInboundControl inboundControl;

    public LoopbackVenueOutboundControl(VenueInboundControl inboundControl) {
        this.inboundControl = inboundControl;
    }
}
