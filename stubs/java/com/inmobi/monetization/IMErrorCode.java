// Stand-in for the InMobi SDK's IMErrorCode (not served by Maven Central): the stand-in banner never fails, so no codes.
package com.inmobi.monetization;

public enum IMErrorCode {
}
