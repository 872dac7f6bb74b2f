// Stand-in for the Play Licensing library's Policy (com.google.android.vending.licensing), written
// for this project's callers: the answer codes a licence check gives.
package com.google.android.vending.licensing;

public interface Policy {
    int NOT_LICENSED = 0x0231;
}
