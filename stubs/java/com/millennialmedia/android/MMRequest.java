// Stand-in for the Millennial Media SDK's MMRequest (not served by Maven Central): a request with no targeting.
package com.millennialmedia.android;

public class MMRequest {
}
