// Stand-in for the Millennial Media SDK's MMAd (not served by Maven Central): the ad handed to RequestListener.
package com.millennialmedia.android;

public interface MMAd {
}
