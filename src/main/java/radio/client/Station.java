/*
 * Describes one entry of the station list; compareTo orders stations by String's case-sensitive
 * comparison of names, so sorting puts them in name order.
 */
package radio.client;

import java.io.Serializable;

public final class Station implements Comparable, Serializable {
    public String stationId;
    public String stationToken;
    public boolean quickMix;
    public String stationName;
    public String artUrl;

    public Station(String stationId, String stationToken, boolean quickMix, String stationName, String artUrl) {
        this.stationId = stationId;
        this.stationToken = stationToken;
        this.quickMix = quickMix;
        this.stationName = stationName;
        this.artUrl = artUrl;
    }

    @Override
    public final int compareTo(Object other) {
        // Any other argument type fails the cast with ClassCastException, and a null stationName
        // on the receiving side throws NullPointerException.
        Station station = (Station) other;
        return this.stationName.compareTo(station.stationName);
    }

    @Override
    public final String toString() {
        return this.stationName;
    }
}
