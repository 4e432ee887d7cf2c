/*
 * Holds integer resource identifiers as constants, one per named resource.
 */
package com.zenlerio.jio.otg;

public final class ResourceIds {
    public static final int endpoint_count = 2131623936;
    public static final int interface_count = 2131623937;
    public static final int mtrl_badge_content_description = 2131623938;
}
