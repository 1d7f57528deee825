/*
 * One analytics record as public boxed fields, so any of them may be null.
 */
package eu.pellavio.sdk.analytics.data.models;

import eu.pellavio.sdk.analytics.data.common.EntityModel;

public class AnalyticData extends EntityModel {

    public Long unix_time;
    public Long beacon_id;
    public Integer from_proximity;
    public Integer to_proximity;
    public Integer debug;

}
