package com.fennorio.android.global;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State shared between screens for the life of the process.
 */
public class GlobalContent {

    /** Screens to close when the user exits from MainActivity. */
    public static List<Activity> ACTIVIES = new ArrayList<Activity>();

    /**
     * Screens of a purchase flow by name ("CartActivity", "PartnersActivity",
     * "PartnerDetailActivity"), so a later step can close them.
     */
    public static Map<String, Activity> SPECIACTIVITIES = new HashMap<String, Activity>();

    /** The address list screen now showing, closed when an address is added or edited. */
    public static Activity MSHIPADDRESS;

    /** Set to false once a service bought with a coupon has gone through. */
    public static boolean ISREFRESHCOUPON;
}
