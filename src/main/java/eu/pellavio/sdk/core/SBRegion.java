package eu.pellavio.sdk.core;

import eu.pellavio.sdk.utils.SBErrorMessage;
import eu.pellavio.sdk.utils.SBUtils;

/**
 * A region matches beacons by proximity UUID, optionally narrowed by major and then minor;
 * identifier is only a label.
 */
public class SBRegion {

    private String identifier;
    private String proximityUuid;
    private Integer major;
    private Integer minor;

    private SBRegion(final SBRegion other) {
        this(other.identifier, other.proximityUuid, other.major, other.minor);
    }

    private SBRegion(String identifier, String proximityUuid) {
        this.identifier = identifier;
        this.proximityUuid = proximityUuid;

        // Checked after assignment, so every constructor chain rejects a null identifier.
        if (this.identifier == null) {
            throw new NullPointerException(SBErrorMessage.SB_REGION_INVALID_IDENTIFIER);
        }
    }

    private SBRegion(String identifier, String proximityUuid, Integer major) {
        this(identifier, proximityUuid);
        this.major = major;
    }

    private SBRegion(String identifier, String proximityUuid, Integer major, Integer minor) {
        this(identifier, proximityUuid, major);
        this.minor = minor;
    }

    /**
     * Gets the identifier of this SBRegion.
     *
     * @return identifier
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Gets the proximity UUID of this SBRegion.
     *
     * @return UUID of SBRegion
     */
    public String getProximityUuid() {
        return proximityUuid;
    }

    /**
     * Gets the major of this SBRegion or {@code null} if not defined.
     *
     * @return the major or {@code null}
     */
    public Integer getMajor() {
        return major;
    }

    /**
     * Gets the minor of this SBRegion or {@code null} if not defined.
     *
     * @return the minor or {@code null}
     */
    public Integer getMinor() {
        return minor;
    }

    /**
     * Creates a new SBRegion.
     *
     * @param identifier     Identifier of SBRegion. Only identification purpose.
     * @param proximityUuid  UUID of SBRegion.
     * @param major          Major of SBRegion.
     * @param minor          Minor of SBRegion.
     * @return {@link eu.pellavio.sdk.core.SBRegion} instance
     */
    public static SBRegion create(String identifier, String proximityUuid, Integer major, Integer minor) {
        return new SBRegion(identifier, proximityUuid, major, minor);
    }

    /**
     * Creates a new SBRegion.
     *
     * @param identifier     Identifier of SBRegion. Only identification purpose.
     * @param proximityUuid  UUID of SBRegion.
     * @param major          Major of SBRegion.
     * @return {@link eu.pellavio.sdk.core.SBRegion} instance
     */
    public static SBRegion create(String identifier, String proximityUuid, Integer major) {
        return new SBRegion(identifier, proximityUuid, major);
    }

    /**
     * Creates a new SBRegion.
     *
     * @param identifier     Identifier of SBRegion. Only identification purpose.
     * @param proximityUuid  UUID of SBRegion.
     * @return {@link eu.pellavio.sdk.core.SBRegion} instance
     */
    public static SBRegion create(String identifier, String proximityUuid) {
        return new SBRegion(identifier, proximityUuid);
    }

    /**
     * Gets default preset SBRegion for PellaVio library and all SmartBeacons.
     * Never changes
     *
     * @return {@link eu.pellavio.sdk.core.SBRegion} instance
     */
    public static SBRegion entireSBRegion() {
        return SBRegion.create("eu.pellavio.region.id.entire", SBUtils.SBBaseProximityUuid);
    }

    /**
     * Creates an instance of SBRegion with specified {@code identifier}, {@code major}
     * and default UUID is used: 85FC11DD-4CCA-4B27-AFB3-876854BB5C3B
     *
     * @param identifier Region's identifier
     * @param major Major part of PellaVio
     * @return {@link eu.pellavio.sdk.core.SBRegion} instance
     */
    public static SBRegion sbCreate(String identifier, Integer major) {
        return SBRegion.create(identifier, SBUtils.SBBaseProximityUuid, major);
    }

    /**
     * Creates an instance of SBRegion with specified {@code identifier}, {@code major}, {@code minor}
     * and default UUID is used: 85FC11DD-4CCA-4B27-AFB3-876854BB5C3B
     *
     * @param identifier Region's identifier
     * @param major Major part of PellaVio
     * @param minor Minor part of PellaVio
     * @return {@link eu.pellavio.sdk.core.SBRegion} instance
     */
    public static SBRegion sbCreate(String identifier, Integer major, Integer minor) {
        return SBRegion.create(identifier, SBUtils.SBBaseProximityUuid, major, minor);
    }

    /**
     * Gets a SBRegion with the Estimote UUID.
     *
     * @return {@link eu.pellavio.sdk.core.SBRegion} instance
     */
    @Deprecated
    public static SBRegion estimoteRegion() {
        return SBRegion.create(".estimote", SBUtils.SBEstimoteProximityUuid);
    }

    /**
     * Checks a beacon if the instance of SBRegion matches.
     *
     * @param beacon {@link eu.pellavio.sdk.core.SBBeacon} beacon
     * @return {@code true} if matches, {@code false} otherwise
     */
    public boolean isMatching(SBBeacon beacon) {
        // Full match compares unique ids, so it depends on uniqueIDForRegion and uniqueIDForBeacon
        // producing the same form.
        if ( (proximityUuid != null && major != null && minor != null) &&
                SBUtils.uniqueIDForRegion(this).equals(SBUtils.uniqueIDForBeacon(beacon)) )
            return true;

        if ( (proximityUuid != null && major != null) &&
                proximityUuid.equalsIgnoreCase(beacon.getProximityUuid()) &&
                major.equals(beacon.getMajor()) && (minor == null || minor.equals(beacon.getMinor())))
            return true;

        // A region with a null UUID never matches any beacon.
        if ( (proximityUuid != null && major == null) &&
                proximityUuid.equalsIgnoreCase(beacon.getProximityUuid()) ) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return "proximityUUID= " + proximityUuid + " | major= " + major + " | minor= " + minor;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SBRegion) {
            return SBUtils.uniqueIDForRegion(this).equals(
                    SBUtils.uniqueIDForRegion((SBRegion)o));
        }
        return false;
    }

    @Override
    protected Object clone() {
        return new SBRegion(this);
    }

    @Override
    public int hashCode() {
        return SBUtils.uniqueIDForRegion(this).hashCode();
    }
}
