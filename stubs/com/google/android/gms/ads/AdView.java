// Stand-in for the ad SDK's banner view: ads are an outside service, not rebuilt here.
// menu only names this type, so the stand-in has no members.
package com.google.android.gms.ads;

public class AdView {
}
