// Stand-in for the ads SDK's AdMobAdapter: only the class that keys a request's network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
